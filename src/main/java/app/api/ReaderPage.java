/*
 * Describes one page entry, with its series title, chapter and thumbnail, parsed from JSON.
 * Identity is the page id alone, so two pages compare equal in lists and hash sets whenever their
 * ids match, whatever their other fields hold. parseList never returns null: malformed input
 * yields an empty list, and entries that fail to parse are skipped.
 */
package app.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderPage {
   public final long seriesId;
   public final long chapterId;
   public final long chapterNumber;
   public final long pageId;
   public final long pageNumber;
   public final String thumbUrl;
   public final String title;
   /**
    * Mutable flag that starts true for every new page; nothing in this class reads it.
    */
   public boolean active;

   public ReaderPage(String title, long seriesId, long chapterId, long chapterNumber, long pageId, long pageNumber, String thumbUrl) {
      this.title = title;
      this.seriesId = seriesId;
      this.chapterId = chapterId;
      this.chapterNumber = chapterNumber;
      this.pageId = pageId;
      this.pageNumber = pageNumber;
      this.thumbUrl = thumbUrl;
      this.active = true;
   }

   public static ReaderPage parse(JSONObject object) {
      try {
         JSONObject seriesData = object.getJSONObject("series_data");
         // The title is the series' enUS name; every field read here is required, and a missing
         // one makes parse return null.
         String name = seriesData.getJSONObject("locale").getJSONObject("enUS").getString("name");
         long seriesId = seriesData.getLong("series_id");
         JSONObject chapterData = object.getJSONObject("chapter_data");
         long chapterId = chapterData.getLong("chapter_id");
         long chapterNumber = chapterData.getLong("number");
         long pageId = object.getLong("page_id");
         long pageNumber = object.getLong("page_num");
         String thumbUrl = object.getString("thumb_image_url");
         return new ReaderPage(name, seriesId, chapterId, chapterNumber, pageId, pageNumber, thumbUrl);
      } catch (JSONException e) {
         return null;
      }
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof ReaderPage && this.pageId == ((ReaderPage)other).pageId;
   }

   @Override
   public int hashCode() {
      // Truncates the id to its low 32 bits, so 4294967297 hashes to 1; equal ids still give equal
      // hashes, as equals requires.
      return (int)this.pageId;
   }

   public static ArrayList<ReaderPage> parseList(String json) {
      try {
         return parseList(new JSONArray(json));
      } catch (JSONException e) {
         // Unlike Chapter.parseList, unparsable text gives an empty list rather than null.
         return new ArrayList<ReaderPage>();
      }
   }

   public static ArrayList<ReaderPage> parseList(JSONArray array) {
      try {
         ArrayList<ReaderPage> pages = new ArrayList<ReaderPage>(array.length());

         for(int index = 0; index < array.length(); ++index) {
            ReaderPage page;
            try {
               page = parse(array.getJSONObject(index));
            } catch (JSONException e) {
               page = null;
            }

            if(page != null) {
               pages.add(page);
            }
         }

         return pages;
      } catch (Exception e) {
         return new ArrayList<ReaderPage>();
      }
   }
}
