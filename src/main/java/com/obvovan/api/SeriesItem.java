/*
 * Holds one series record and builds it from JSON or from an Android Parcel. parseItem(String)
 * unwraps the "series" object and hands it to the private parseItem(JSONObject). parseItemArray
 * applies that same object parser to each element of a top-level array. writeToParcel and the
 * private Parcel constructor must read and write fields in the same order, because the Parcel
 * carries values by position only. Two items are equal when their seriesId is equal, whatever
 * their other fields.
 */
package com.obvovan.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO used to encapsulate the data from a single series.
 */

public class SeriesItem implements Parcelable
{

	// default value if json don't have series_id field
	private final static long EMPTY_SERIES_ID = 0;

	/**
	 * Default for authors, artist and the locale text fields when their keys are absent;
	 * publisherSlug, name and published default to null, and the image URLs to "".
	 */
	private final static String EMPTY = "N/A";

	/**
	 * This is the unique id identifying this series.
	 */
	public final long seriesId;

	/**
	 * This is the short name used to identify the publisher.
	 */
	public final String publisherSlug;

	/**
	 * The name of the publisher
	 */

	public final String publisherName;

	/**
	 * The date the series started to publish
	 */

	public final String published;

	/**
	 * Total number of published chapters
	 */
	private final long totalChapters;

	/**
	 * The authors of the series
	 */
	public final String authors;

	/**
	 * The artist of the series
	 */
	public final String artist;

	/**
	 * Whether the series has had a new chapter recently
	 */
	public final boolean hasNewChapter;

	/**
	 * This is if the series is featured or not
	 */
	public final boolean isFeatured;

	/**
	 * The localized series name
	 */

	public final String localeName;

	/**
	 * Detailed description of the series
	 */

	public final String localeDescription;

	/**
	 * Copy right info about the series
	 */

	public final String localeCopyright;

	/**
	 * Full size image url
	 */
	private final String localeFullImageUrl;

	/**
	 * Thumbnail url
	 **/
	public final String localeThumbUrl;

	/**
	 * Landscape image url
	 * 
	 **/
	private final String localeLandscapeImageUrl;

	/**
	 * Recreates a SeriesItem from a Parcel written by writeToParcel.
	 */

	private SeriesItem(Parcel in)
	{
		// Reads in exactly the order writeToParcel writes; a mismatch would shift every later
		// field.
		seriesId = in.readLong();
		publisherSlug = in.readString();
		publisherName = in.readString();
		published = in.readString();
		totalChapters = in.readLong();
		authors = in.readString();
		artist = in.readString();
		// Booleans travel as a string that is empty for true and null for false, so a non-null
		// read means true.
		hasNewChapter = in.readString() != null;
		isFeatured = in.readString() != null;
		localeName = in.readString();
		localeDescription = in.readString();
		localeCopyright = in.readString();
		localeFullImageUrl = in.readString();
		localeThumbUrl = in.readString();
		localeLandscapeImageUrl = in.readString();
	}

	/**
	 * Stores each argument as given, with no validation or defaults; the JSON defaults are applied
	 * in parseItem.
	 */
	public SeriesItem(long id, String publisherSlug, String publisherName, String published, long totalChapters, String authors, String artist, boolean hasNewChapter, boolean isFeatured, String localeName, String localeDescription, String localeCopyright, String localeFullImageUrl, String localeThumbUrl, String localeLandscapeImageUrl)
	{

		this.seriesId = id;

		this.publisherSlug = publisherSlug;

		this.publisherName = publisherName;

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

	/**
	 * Parses a single series from the "series" object of a given json String.
	 * 
	 * @param s
	 *            the json to parse
	 * @return the parsed SeriesItem, or <code>null</code> if the parsing fails.
	 */

	public static SeriesItem parseItem(String s)
	{

		// Stays null if the text is not JSON, lacks a "series" object or fails in the object
		// parser, since every exception is caught.
		SeriesItem item = null;

		try
		{
			JSONObject jsonObject = new JSONObject(s);

			jsonObject = jsonObject.getJSONObject("series");

			item = parseItem(jsonObject);
		}
		catch (Exception e)
		{

		}
		return item;
	}

	/**
	 * Top-level keys are optional and fall back to the defaults above. "locale" and its "enUS"
	 * object are required, and their absence, or a present key of the wrong type, throws
	 * JSONException and yields null.
	 */
	private static SeriesItem parseItem(JSONObject object)
	{

		long id = EMPTY_SERIES_ID;
		String publisherSlug = null;
		String name = null;
		String published = null;
		// A missing total_chapters also falls back to 0.
		long totalChapters = EMPTY_SERIES_ID;
		String authors = EMPTY;
		String artist = EMPTY;
		boolean hasNewChapter = false;
		boolean isFeatured = false;
		String localeName = EMPTY;
		String localeDescription = EMPTY;
		String localeCopyright = EMPTY;
		String localeFullImageUrl = "";
		String localeThumbUrl = "";
		String localeLandscapeImageUrl = "";
		SeriesItem item = null;
		try
		{
			// The has() checks keep an absent key from throwing, while getLong or getString still
			// throw on an unconvertible value.
			if (object.has("series_id")) id = object.getLong("series_id");
			if (object.has("publisher_slug")) publisherSlug = object.getString("publisher_slug");
			if (object.has("name")) name = object.getString("name");
			if (object.has("published")) published = object.getString("published");
			if (object.has("total_chapters")) totalChapters = object.getLong("total_chapters");
			if (object.has("authors")) authors = object.getString("authors");
			if (object.has("artist")) artist = object.getString("artist");
			if (object.has("new_chapter")) hasNewChapter = object.getBoolean("new_chapter");
			if (object.has("featured")) isFeatured = object.getBoolean("featured");
			JSONObject locale_JSON = object.getJSONObject("locale");
			locale_JSON = locale_JSON.getJSONObject("enUS");
			if (locale_JSON.has("name")) localeName = locale_JSON.getString("name");
			if (locale_JSON.has("description")) localeDescription = locale_JSON.getString("description");
			if (locale_JSON.has("copyright")) localeCopyright = locale_JSON.getString("copyright");
			if (locale_JSON.has("full_image_url")) localeFullImageUrl = locale_JSON.getString("full_image_url");
			if (locale_JSON.has("thumb_url")) localeThumbUrl = locale_JSON.getString("thumb_url");
			if (locale_JSON.has("landscape_image_url")) localeLandscapeImageUrl = locale_JSON.getString("landscape_image_url");
			item = new SeriesItem(id, publisherSlug, name, published, totalChapters, authors, artist, hasNewChapter, isFeatured, localeName, localeDescription,

			localeCopyright, localeFullImageUrl, localeThumbUrl, localeLandscapeImageUrl);
		}
		catch (JSONException e)
		{
		}
		return item;

	}
	
	/**
	 * Returns null if jsonData is not a JSON array or an element is not an object. An element that
	 * fails the object parser adds a null entry instead, so callers may see nulls in the list.
	 */
	public static ArrayList<SeriesItem> parseItemArray(String jsonData)
	{

		JSONArray jsonArray;
		ArrayList<SeriesItem> result = null;
		try
		{
			result = new ArrayList<SeriesItem>();
			jsonArray = new JSONArray(jsonData);

			// Iterate over the array of returned objects.
			for (int j = 0; j < jsonArray.length(); j++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(j);
				SeriesItem item = parseItem(jsonObject);
				result.add(item);
			}
		}
		catch (JSONException e)
		{
			result = null;
		}
		return result;
	}

	/**
	 * No file descriptors are written, so no content flags are set.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// order must mirror with private constructor
		out.writeLong(seriesId);
		out.writeString(publisherSlug);
		out.writeString(publisherName);
		out.writeString(published);
		out.writeLong(totalChapters);
		out.writeString(authors);
		out.writeString(artist);
		// Encodes the booleans as "" or null, matching the decoding in the Parcel constructor.
		out.writeString(hasNewChapter ? "" : null);
		out.writeString(isFeatured ? "" : null);
		out.writeString(localeName);
		out.writeString(localeDescription);
		out.writeString(localeCopyright);
		out.writeString(localeFullImageUrl);
		out.writeString(localeThumbUrl);
		out.writeString(localeLandscapeImageUrl);
	}

	/**
	 * Android uses this creator to rebuild SeriesItem instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SeriesItem> CREATOR = new Parcelable.Creator<SeriesItem>()
	{
		@Override
		public SeriesItem createFromParcel(Parcel in)
		{
			return new SeriesItem(in);
		}

		@Override
		public SeriesItem[] newArray(int size)
		{
			return new SeriesItem[size];
		}
	};

	@Override
	public boolean equals(Object obj)
	{
		// The instanceof test alone already rejects null; only seriesId is compared, so two items
		// that both defaulted to 0 are equal.
		if (obj == null || !(obj instanceof SeriesItem)) return false;
		SeriesItem other = (SeriesItem) obj;
		return this.seriesId == other.seriesId;
	}

	@Override
	public int hashCode()
	{
		// Truncates the long id to int; equal ids always give equal hashes, keeping hashCode
		// consistent with equals.
		return (int) seriesId;
	}

	@Override
	public String toString()
	{
		// Builds a brace-wrapped key:value list, printing NULL for null strings.
		String result = "{";
		result += "seriesId:" + seriesId;
		result += ", publisherSlug:" + (publisherSlug == null ? "NULL" : publisherSlug);
		result += ", published:" + (published == null ? "NULL" : published);
		result += ", totalChapters:" + totalChapters;
		result += ", authors:" + (authors == null ? "NULL" : authors);
		result += ", artist:" + (artist == null ? "NULL" : artist);

		result += ", hasNewChapter:" + hasNewChapter;
		result += ", isFeatured:" + isFeatured;

		result += ", localeName:" + (localeName == null ? "NULL" : localeName);
		result += ", localeDescription:" + (localeDescription == null ? "NULL" : localeDescription);
		result += ", localeCopyright:" + (localeCopyright == null ? "NULL" : localeCopyright);
		result += ", localeFullImageUrl:" + (localeFullImageUrl == null ? "NULL" : localeFullImageUrl);
		result += ", localeThumbUrl:" + (localeThumbUrl == null ? "NULL" : localeThumbUrl);
		result += ", localeLandscapeImageUrl:" + (localeLandscapeImageUrl == null ? "NULL" : localeLandscapeImageUrl);
		result += "}";
		return result;
	}

	public String getLocaleLandscapeImageUrl()
	{
		return localeLandscapeImageUrl;
	}

}
