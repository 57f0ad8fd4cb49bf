/*
 * Holds one chapter of a series as read from the API and passes it between Android components as a
 * Parcelable. parse maps a chapter JSON object to an instance, filling absent optional fields with
 * 0, empty text or false and defaulting the total page count to 1, while the locale name is
 * required. parseList reads the chapters array and drops entries that parse rejects. Only
 * currentPage and totalPages can change after construction, so reading progress is updated in
 * place. writeToParcel and the Parcel constructor must keep the same field order.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Chapter implements Parcelable {
   public final long chapterId;
   public final long number;
   public final long volumeId;
   public final long volumeNumber;
   public final String name;
   public final int seriesId;
   public final String readingDirection;
   public final boolean isNew;
   public final boolean locked;
   /**
    * Mutable reading progress that survives parcelling; parse sets totalPages to 1 when the reply
    * has no page log.
    */
   public int totalPages;
   public int currentPage;
   public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
      @Override
      public Chapter createFromParcel(Parcel parcel) {
         return new Chapter(parcel);
      }

      @Override
      public Chapter[] newArray(int size) {
         return new Chapter[size];
      }
   };

   public Chapter(String name, long chapterId, long volumeId, long number, long volumeNumber, int seriesId, String readingDirection, boolean locked, boolean isNew, int currentPage, int totalPages) {
      this.name = name;
      this.chapterId = chapterId;
      this.volumeId = volumeId;
      this.number = number;
      this.volumeNumber = volumeNumber;
      this.locked = locked;
      this.seriesId = seriesId;
      this.readingDirection = readingDirection;
      this.isNew = isNew;
      this.currentPage = currentPage;
      this.totalPages = totalPages;
   }

   /**
    * Reads fields in exactly the order writeToParcel writes them: ids, series id, direction, the
    * two flag bytes, the page counters, then the name. A change to one side must be mirrored in
    * the other.
    */
   public Chapter(Parcel parcel) {
      this.chapterId = parcel.readLong();
      this.number = parcel.readLong();
      this.volumeId = parcel.readLong();
      this.volumeNumber = parcel.readLong();
      this.seriesId = parcel.readInt();
      this.readingDirection = parcel.readString();
      this.locked = parcel.readByte() != 0;
      this.isNew = parcel.readByte() != 0;
      this.currentPage = parcel.readInt();
      this.totalPages = parcel.readInt();
      this.name = parcel.readString();
   }

   public static Chapter parse(JSONObject object) {
      try {
         // The enUS name under locale is required: a missing locale makes parse return null, so
         // parseList drops the chapter.
         JSONObject locale = object.getJSONObject("locale");
         long chapterId = object.has("chapter_id") ? object.getLong("chapter_id") : 0L;
         long volumeId = object.has("volume_id") ? object.getLong("volume_id") : 0L;
         long number = object.has("number") ? object.getLong("number") : 0L;
         // A volume_number whose string form is "null", such as a JSON null, is treated as 0
         // instead of letting getLong throw.
         long volumeNumber = object.has("volume_number") && !object.getString("volume_number").equalsIgnoreCase("null")
               ? object.getLong("volume_number") : 0L;
         int seriesId = object.has("series_id") ? object.getInt("series_id") : 0;
         String readingDirection = object.has("reading_direction") ? object.getString("reading_direction") : "";
         // A chapter that is not viewable counts as locked
         boolean locked = object.has("viewable") ? !object.getBoolean("viewable") : false;
         boolean isNew = object.has("is_new") ? object.getBoolean("is_new") : false;
         int currentPage = 0;
         int totalPages;
         // Without page_logs the chapter starts at page 0 of 1; with page_logs but no total_pages,
         // the total is still reported as 1 rather than 0.
         if(object.has("page_logs")) {
            JSONObject pageLogs = object.getJSONObject("page_logs");
            if(pageLogs.has("current_page")) {
               currentPage = pageLogs.getInt("current_page");
            }

            if(pageLogs.has("total_pages")) {
               totalPages = pageLogs.getInt("total_pages");
            } else {
               totalPages = 1;
            }
         } else {
            currentPage = 0;
            totalPages = 1;
         }

         String name = locale.getJSONObject("enUS").getString("name");
         return new Chapter(name, chapterId, volumeId, number, volumeNumber, seriesId, readingDirection, locked, isNew, currentPage, totalPages);
      } catch (JSONException e) {
         return null;
      }
   }

   public static ArrayList<Chapter> parseList(String json) {
      try {
         // Malformed JSON or a missing chapters array gives null, not an empty list.
         return parseList((new JSONObject(json)).getJSONArray("chapters"));
      } catch (Exception e) {
         return null;
      }
   }

   public static ArrayList<Chapter> parseList(JSONArray array) {
      ArrayList<Chapter> chapters;
      try {
         chapters = new ArrayList<Chapter>(array.length());
         int index = 0;

         // Entries that parse rejects are skipped, but an element that is not a JSON object makes
         // getJSONObject throw, and the whole result becomes null.
         while(true) {
            if(index >= array.length()) {
               return chapters;
            }

            Chapter chapter = parse(array.getJSONObject(index));
            if(chapter != null) {
               chapters.add(chapter);
            }

            ++index;
         }
      } catch (JSONException e) {
         return null;
      }
   }

   public String getName() {
      return this.name;
   }

   public int getCurrentPage() {
      return this.currentPage;
   }

   public void setCurrentPage(int currentPage) {
      this.currentPage = currentPage;
   }

   public int getTotalPages() {
      return this.totalPages;
   }

   public void setTotalPages(int totalPages) {
      this.totalPages = totalPages;
   }

   /**
    * Never returns null: a null direction, which the public constructor allows, comes back as the
    * empty string.
    */
   public String getReadingDirection() {
      String direction;
      if(this.readingDirection == null) {
         direction = "";
      } else {
         direction = this.readingDirection;
      }

      return direction;
   }

   public int getSeriesId() {
      return this.seriesId;
   }

   public long getChapterId() {
      return this.chapterId;
   }

   public long getNumber() {
      return this.number;
   }

   public boolean isNew() {
      return this.isNew;
   }

   public boolean isLocked() {
      return this.locked;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeLong(this.chapterId);
      parcel.writeLong(this.number);
      parcel.writeLong(this.volumeId);
      parcel.writeLong(this.volumeNumber);
      parcel.writeInt(this.seriesId);
      parcel.writeString(this.readingDirection);
      parcel.writeByte((byte)(this.locked ? 1 : 0));
      parcel.writeByte((byte)(this.isNew ? 1 : 0));
      parcel.writeInt(this.currentPage);
      parcel.writeInt(this.totalPages);
      parcel.writeString(this.name);
   }
}
