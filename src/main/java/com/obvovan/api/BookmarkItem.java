/*
 * Parses a JSON array of bookmarked pages into BookmarkItem values, each built from a nested
 * record holding series, chapter and page data. The public string parser builds the array, the
 * private array parser walks it, and the per-object parser reads the fields. Failures are
 * swallowed at every level: a bad record is skipped, and unparseable text yields an empty list,
 * never null. Equality and hashing use only pageId, so two bookmarks for the same page count as
 * duplicates in sets and maps.
 */
package com.obvovan.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * {"thumb_image_url":"https:\/\/cdn.example\/cdn\/media\/page_thumbs\/4438.jpg",
 * "series_data":{"series_id":3591,
 * "locale":{"enUS":{"name":"Q:14 &q:15 Assassination Classroom  \u26c5\u2b50"}},
 * "merge_series_id":null},
 * "chapter_data":{"chapter_id":35878,
 * "volume_id":1684,
 * "locale":{"enUS":{"name":"Q:  You Misunderstand Something!"}},
 * "number":14,"volume_number":1},
 * "page_id":103256,"page_num":4,"page_logs":false}
 */
public class BookmarkItem {
    public final String   thumbImageUrl;
    public final String   seriesName;
    public final long     seriesId;
    public final long     chapterId;
    public final long     chapterNum;
    public final long     pageId;
    public final long     pageNum;
    /**
     * isValid is the only field that is not final; the constructor always starts it at true.
     */
    public boolean        isValid;

    public BookmarkItem(String seriesName, long seriesId, long chapterId, long chapterNum, long pageId, long pageNum, String thumbImageUrl) {
        this.seriesName = seriesName;
        this.seriesId = seriesId;
        this.chapterId = chapterId;
        this.chapterNum = chapterNum;
        this.pageId = pageId;
        this.pageNum = pageNum;
        this.thumbImageUrl = thumbImageUrl;
        isValid = true;
    }

    private static BookmarkItem parseItem(JSONObject obj) {
        BookmarkItem item = null;
        try {
            // level 2
            JSONObject seriesObj = obj.getJSONObject("series_data");
            JSONObject seriesLocaleObj = seriesObj.getJSONObject("locale");
            // The series name is read only from the enUS locale; a record without it throws and is
            // dropped.
            JSONObject seriesLocaleEnUsObj = seriesLocaleObj.getJSONObject("enUS");

            JSONObject chapterObj = obj.getJSONObject("chapter_data");

            // level 3
            String seriesName = seriesLocaleEnUsObj.getString("name");

            long seriesId = seriesObj.getLong("series_id");
            long chapterId = chapterObj.getLong("chapter_id");
            // chapterNum is the chapter's number (14 in the sample), distinct from the database
            // chapterId (35878).
            long chapterNum = chapterObj.getLong("number");
            long pageId = obj.getLong("page_id");
            long pageNum = obj.getLong("page_num");
            String thumbImageUrl = obj.getString("thumb_image_url");

            item = new BookmarkItem(seriesName, seriesId, chapterId, chapterNum,
                    pageId, pageNum, thumbImageUrl);
        } catch (JSONException e) {
        }

        // Null when any required key is missing or has the wrong type; the array parser filters
        // nulls out.
        return item;
    }

    public static ArrayList<BookmarkItem> parseItemArray(String s) {
        ArrayList<BookmarkItem> list;
        try {
            JSONArray bookmarkArray = new JSONArray(s);
            list = parseItemArray(bookmarkArray);
        } catch (JSONException e) {
            list = new ArrayList<BookmarkItem>();
        }
        return list;
    }

    private static ArrayList<BookmarkItem> parseItemArray(JSONArray bookmarkArray) {
        ArrayList<BookmarkItem> list;
        try {
            list = new ArrayList<BookmarkItem>(bookmarkArray.length());
            for (int i = 0; i < bookmarkArray.length(); i++) {
                BookmarkItem item = null;
                try {
                    // An element that is not a JSON object throws here, and only that element is
                    // skipped.
                    item = parseItem(bookmarkArray.getJSONObject(i));
                } catch (JSONException e) {
                }
                if (item != null) {
                    list.add(item);
                }
            }
        } catch (Exception e) {
            // A catch-all on top of the per-item handling, so this method never returns null.
            list = new ArrayList<BookmarkItem>();
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof BookmarkItem
                && this.pageId == ((BookmarkItem) o).pageId;
    }

    @Override
    public int hashCode() {
        // Hashing on the same pageId that equals compares keeps the two consistent: equal
        // bookmarks always give equal hashes.
        return (int) pageId;
    }

}
