/*
 * Builds a tree of filters from JSON, where each node has a title, slug, thumbnail URL and a list
 * of child filters, and carries that tree through Android Parcels. fromString parses the top-level
 * array, and fromJsonObject recurses into each node's sub-filters. writeToParcel writes the
 * children as a parcelable array. The Parcel constructor reads them back through CREATOR,
 * rebuilding the tree recursively.
 */
package com.obvovan.api;

import android.os.Parcel;
import android.os.Parcelable;

import app.async.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FilterItem implements Parcelable {

    // member variables
    public final String                title;
    public final String                slug;
    private final String                thumbUrl;
    public final ArrayList<FilterItem> subFilters;

    // constructors
    private FilterItem(String title, String slug, String thumbUrl,
            ArrayList<FilterItem> subFilters) {
        this.title = title;
        this.slug = slug;
        this.thumbUrl = thumbUrl;
        this.subFilters = subFilters;
    }

    // methods to implement Parcelable
    private FilterItem(Parcel in) {
        title = in.readString();
        slug = in.readString();
        thumbUrl = in.readString();

        // readParcelableArray returns a Parcelable[]. It is cast element by element below, because
        // an array created as Parcelable[] cannot be cast to FilterItem[] as a whole.
        Parcelable[] parcelableList = in.readParcelableArray(FilterItem.class.getClassLoader());
        FilterItem[] subFiltersList = fromParcelableArray(parcelableList);
        subFilters = new ArrayList<FilterItem>(Arrays.asList(subFiltersList));
    }

    public static final Parcelable.Creator<FilterItem> CREATOR = new Parcelable.Creator<FilterItem>() {
        @Override
        public FilterItem createFromParcel(Parcel in) {
            return new FilterItem(in);
        }

        @Override
        public FilterItem[] newArray(int size) {
            return new FilterItem[size];
        }
    };

    public static ArrayList<FilterItem> fromString(String content) {
        ArrayList<FilterItem> list;
        // Null or empty input gives null rather than an empty list, and so does a JSON error
        // anywhere in the top-level array.
        if (content == null || "".equalsIgnoreCase(content)) {
            list = null;
        } else {
            list = new ArrayList<FilterItem>();
            try {
                JSONArray lvl1array = new JSONArray(content);
                for (int i = 0; i < lvl1array.length(); i++) {
                    JSONObject obj = lvl1array.getJSONObject(i);
                    list.add(fromJsonObject(obj));
                }
            } catch (JSONException e) {
                list = null;
            }
        }
        return list;
    }

    private static FilterItem fromJsonObject(JSONObject obj) {
        FilterItem item = null;
        try {
            String title = obj.getString("title");
            String slug = obj.getString("slug");
            String thumbUrl = obj.getString("thumbnail");
            // The sub-filters value is read as text and parsed as a new JSONArray. A leaf filter
            // still needs an empty array there, because a missing key throws and the node comes
            // back null.
            JSONArray subFilterArray = new JSONArray(obj.getString("sub-filters"));

            ArrayList<FilterItem> subFilters = new ArrayList<FilterItem>(subFilterArray.length());

            for (int i = 0; i < subFilterArray.length(); i++) {
                JSONObject subFilterObj = subFilterArray.getJSONObject(i);
                // Recursion goes one level per nesting of sub-filters, so the depth of the JSON
                // tree sets the call depth.
                subFilters.add(fromJsonObject(subFilterObj));
            }

            item = new FilterItem(title, slug, thumbUrl, subFilters);

        } catch (JSONException e) {
        }
        return item;
    }

    private static FilterItem[] fromParcelableArray(Parcelable[] list) {
        FilterItem[] array;
        if (list == null) {
            // A null input gives a null array.
            array = null;
        } else {
            array = new FilterItem[list.length];
            for (int i = 0; i < list.length; i++) {
                array[i] = (FilterItem) list[i];
            }
        }
        return array;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(slug);
        out.writeString(thumbUrl);
        out.writeParcelableArray(ListUtils.toParcelableArray(subFilters), flags);
    }
}
