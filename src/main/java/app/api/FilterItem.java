/*
 * Represents a filter option that can hold nested sub-filters to any depth, built from JSON and
 * passed between Android components as a Parcelable. parse reads one object and recurses into its
 * sub-filters, while parseList reads a top-level array of them. For parcelling, writeToParcel
 * flattens the sub-filter list to an array through ListUtils. The Parcel constructor reads it back
 * with fromParcelables, and each nesting level repeats the same steps.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.async.ListUtils;

public final class FilterItem implements Parcelable {
   public final String title;
   public final String slug;
   public final String thumbnail;
   public final ArrayList<FilterItem> subFilters;
   public static final Creator<FilterItem> CREATOR = new Creator<FilterItem>() {
      @Override
      public FilterItem createFromParcel(Parcel parcel) {
         return new FilterItem(parcel);
      }

      @Override
      public FilterItem[] newArray(int size) {
         return new FilterItem[size];
      }
   };

   public FilterItem(String title, String slug, String thumbnail, ArrayList<FilterItem> subFilters) {
      this.title = title;
      this.slug = slug;
      this.thumbnail = thumbnail;
      this.subFilters = subFilters;
   }

   public FilterItem(Parcel parcel) {
      this.title = parcel.readString();
      this.slug = parcel.readString();
      this.thumbnail = parcel.readString();
      // Uses this class's loader so nested FilterItem entries can be recreated; the read order
      // matches writeToParcel.
      FilterItem[] items = fromParcelables(parcel.readParcelableArray(FilterItem.class.getClassLoader()));
      this.subFilters = new ArrayList<FilterItem>(Arrays.asList(items));
   }

   public static FilterItem parse(JSONObject object) {
      try {
         String title = object.getString("title");
         String slug = object.getString("slug");
         String thumbnail = object.getString("thumbnail");
         // sub-filters is fetched with getString and parsed again, so this works both when the
         // field holds a JSON array and when it holds the array's text.
         JSONArray subFilterArray = new JSONArray(object.getString("sub-filters"));
         ArrayList<FilterItem> subFilters = new ArrayList<FilterItem>(subFilterArray.length());

         for(int index = 0; index < subFilterArray.length(); ++index) {
            // A child that fails to parse is added as a null entry, while an error in this
            // object's own fields makes the whole item null for its parent.
            subFilters.add(parse(subFilterArray.getJSONObject(index)));
         }

         return new FilterItem(title, slug, thumbnail, subFilters);
      } catch (JSONException e) {
         return null;
      }
   }

   /**
    * Null or empty input gives null, malformed JSON gives null, and "[]" gives an empty list.
    */
   public static ArrayList<FilterItem> parseList(String json) {
      ArrayList<FilterItem> items = null;
      if(json != null) {
         if("".equalsIgnoreCase(json)) {
            items = null;
         } else {
            items = new ArrayList<FilterItem>();

            try {
               JSONArray array = new JSONArray(json);

               for(int index = 0; index < array.length(); ++index) {
                  items.add(parse(array.getJSONObject(index)));
               }
            } catch (JSONException e) {
               return null;
            }
         }
      }

      return items;
   }

   /**
    * Casts each element in turn; a null array gives null, and an element of another type throws
    * ClassCastException.
    */
   public static FilterItem[] fromParcelables(Parcelable[] parcelables) {
      FilterItem[] items;
      if(parcelables == null) {
         items = null;
      } else {
         items = new FilterItem[parcelables.length];

         for(int index = 0; index < parcelables.length; ++index) {
            items[index] = (FilterItem)parcelables[index];
         }
      }

      return items;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.title);
      parcel.writeString(this.slug);
      parcel.writeString(this.thumbnail);
      Parcelable[] subFilterArray = ListUtils.toParcelableArray(this.subFilters);
      parcel.writeParcelableArray(subFilterArray, flags);
   }
}
