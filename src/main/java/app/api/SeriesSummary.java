/*
 * Holds one series' listing data parsed from a JSON API response and passes it between Android
 * components as a Parcelable. fromJson reads top-level fields plus a nested locale.enUS object and
 * fills in defaults for missing keys. listFromJson applies fromJson to each element of a JSON
 * array. writeToParcel and the Parcel constructor must keep the same field order. Equality and
 * hashing rest on seriesId alone.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesSummary implements Parcelable {
	public final long seriesId;
	public final String publisherSlug;
	public final String published;
	public final long totalChapters;
	public final String artist;
	public final String authors;
	public final boolean hasNewChapter;
	public final boolean isFeatured;
	public final String name;
	public final String localeName;
	public final String localeDescription;
	public final String localeCopyright;
	public final String localeFullImageUrl;
	public final String localeThumbUrl;
	public final String localeLandscapeImageUrl;

	/**
	 * Each top-level key is optional: an absent id or chapter count becomes 0, absent flags become
	 * false, and an absent slug, name or date becomes null. Absent authors and artist become
	 * "N/A".
	 */
	public static SeriesSummary fromJson(JSONObject obj) {
		try {
			long seriesId = obj.has("series_id") ? obj.getLong("series_id") : 0;
			String publisherSlug = obj.has("publisher_slug") ? obj.getString("publisher_slug") : null;
            String seriesName = obj.has("name") ? obj.getString("name") : null;
			String published = obj.has("published") ? obj.getString("published") : null;
			long totalChapters = obj.has("total_chapters") ? obj.getLong("total_chapters") : 0;
			String authors = obj.has("authors") ? obj.getString("authors") : "N/A";
			String artist = obj.has("artist") ? obj.getString("artist") : "N/A";
			boolean hasNewChapter = obj.has("new_chapter") ? obj.getBoolean("new_chapter") : false;
			boolean isFeatured = obj.has("featured") ? obj.getBoolean("featured") : false;
			// Unlike the other keys, locale and its enUS child are required; if either is missing,
			// getJSONObject throws and the method returns null rather than a partial object.
			JSONObject locObj = obj.getJSONObject("locale").getJSONObject("enUS");
			String localeName = locObj.has("name") ? locObj.getString("name") : "N/A";
			String localeDescription = locObj.has("description") ? locObj.getString("description") : "N/A";
			String localeCopyright = locObj.has("copyright") ? locObj.getString("copyright") : "N/A";
			// Image URLs default to an empty string, while the locale text fields above default to
			// "N/A".
			String localeFullImageUrl = locObj.has("full_image_url") ? locObj.getString("full_image_url") : "";
			String localeThumbUrl = locObj.has("thumb_url") ? locObj.getString("thumb_url") : "";
			String localeLandscapeImageUrl = locObj.has("landscape_image_url") ? locObj.getString("landscape_image_url") : "";

			return new SeriesSummary(seriesId, publisherSlug, seriesName, published, totalChapters, authors, artist, hasNewChapter, isFeatured,
					localeName, localeDescription, localeCopyright, localeFullImageUrl, localeThumbUrl, localeLandscapeImageUrl);
		} catch (JSONException ex) {
			return null;
		}
	}

    @Override
    public boolean equals(Object otherObj) {
		// Two summaries are equal when their seriesId matches, whatever their other fields hold,
		// so an older and a newer copy of series 42 compare equal.
		if (otherObj == null || !(otherObj instanceof SeriesSummary)) {
			return false;
		}

        SeriesSummary other = (SeriesSummary) otherObj;
		return seriesId == other.seriesId;
    }

	@Override
    public int hashCode() {
        // Keeps only the low 32 bits of the id, so 4294967297 and 1 both hash to 1; equal ids
        // still give equal hashes, which keeps this consistent with equals.
        return (int) seriesId;
    }
	
    public String toString() {
    	// Builds a brace-delimited key:value list in which null strings print as NULL.
    	String toRet = "{";
		toRet += "seriesId:" + seriesId;
		toRet += ", publisherSlug:" + (publisherSlug == null ? "NULL" : publisherSlug);
		toRet += ", published:" + (published == null ? "NULL" : published);
		toRet += ", totalChapters:" + totalChapters;
		toRet += ", authors:" + (authors == null ? "NULL" : authors);
		toRet += ", artist:" + (artist == null ? "NULL" : artist);
		toRet += ", hasNewChapter:" + hasNewChapter;
		toRet += ", isFeatured:" + isFeatured;
		toRet += ", localeName:" + (localeName == null ? "NULL" : localeName);
		toRet += ", localeDescription:" + (localeDescription == null ? "NULL" : localeDescription);
		toRet += ", localeCopyright:" + (localeCopyright == null ? "NULL" : localeCopyright);
		toRet += ", localeFullImageUrl:" + (localeFullImageUrl == null ? "NULL" : localeFullImageUrl);
		toRet += ", localeThumbUrl:" + (localeThumbUrl == null ? "NULL" : localeThumbUrl);
		toRet += ", localeLandscapeImageUrl:" + (localeLandscapeImageUrl == null ? "NULL" : localeLandscapeImageUrl);
		toRet += "}";
		return toRet;
    }

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(seriesId);
		dest.writeString(publisherSlug);
        dest.writeString(name);
		dest.writeString(published);
		dest.writeLong(totalChapters);
		dest.writeString(authors);
		dest.writeString(artist);
		dest.writeString(hasNewChapter ? "" : null);
		dest.writeString(isFeatured ? "" : null);
		dest.writeString(localeName);
		dest.writeString(localeDescription);
		dest.writeString(localeCopyright);
		dest.writeString(localeFullImageUrl);
		dest.writeString(localeThumbUrl);
		dest.writeString(localeLandscapeImageUrl);
	}

	/**
	 * Reads fields in the same order writeToParcel wrote them; reordering either side would shift
	 * every later value into the wrong field.
	 */
	public SeriesSummary(Parcel in) {
		seriesId = in.readLong();
		publisherSlug = in.readString();
        name = in.readString();
		published = in.readString();
		totalChapters = in.readLong();
		authors = in.readString();
		artist = in.readString();
		hasNewChapter = in.readString() != null;
		isFeatured = in.readString() != null;
		localeName = in.readString();
		localeDescription = in.readString();
		localeCopyright = in.readString();
		localeFullImageUrl = in.readString();
		localeThumbUrl = in.readString();
		localeLandscapeImageUrl = in.readString();
	}

    public SeriesSummary(long seriesId,
						  String publisherSlug,
                          String name,
						  String published,
						  long totalChapters,
						  String authors,
						  String artist,
						  boolean hasNewChapter,
						  boolean isFeatured,
						  String localeName,
            			  String localeDescription,
            			  String localeCopyright,
						  String localeFullImageUrl,
            			  String localeThumbUrl,
						  String localeLandscapeImageUrl) {
        super();

        this.seriesId = seriesId;
		this.publisherSlug = publisherSlug;
        this.name = name;
		this.published = published;
		this.totalChapters = totalChapters;
		this.authors = authors;
		this.artist = artist;
		this.hasNewChapter = hasNewChapter;
		this.isFeatured = isFeatured;
		this.localeName = localeName;
		this.localeDescription = localeDescription;
		this.localeCopyright = localeCopyright;
		this.localeFullImageUrl = localeFullImageUrl;
		this.localeThumbUrl = localeThumbUrl;
		this.localeLandscapeImageUrl = localeLandscapeImageUrl;
    }

	public String getLocaleLandscapeImageUrl() {
		return localeLandscapeImageUrl;
	}

	/**
	 * Android uses this to rebuild instances from a Parcel, and it does so through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<SeriesSummary> CREATOR = new Parcelable.Creator<SeriesSummary>() {
		public SeriesSummary createFromParcel(Parcel in) {
			return new SeriesSummary(in);
		}

		public SeriesSummary[] newArray(int size) {
			return new SeriesSummary[size];
		}
	};

	/**
	 * Returns null if the string is not a JSON array or an element is not an object. An element
	 * for which fromJson returns null is still added, so callers may see null entries in the list.
	 */
	public static ArrayList<SeriesSummary> listFromJson(String json) {
		try {
			ArrayList<SeriesSummary> list = new ArrayList<SeriesSummary>();
			JSONArray arr = new JSONArray(json);
			for (int i = 0; i < arr.length(); i++) {
				list.add(SeriesSummary.fromJson(arr.getJSONObject(i)));
			}

			return list;
		} catch (JSONException ex) {
			return null;
		}
	}
}
