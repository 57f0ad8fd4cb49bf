/*
 * Models one chapter of a series. It is parsed from a JSON object holding a chapters array and
 * passed between Android components as a Parcelable. Each record must have locale.enUS.name; every
 * other key is optional and falls back to a default. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. Only the last-read page and the page count can
 * change after construction.
 */
package com.obvovan.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// {"locale":{"enUS":{"name":"No Conflict"}},"number":1,"volume_number":1}
// {"locale":{"enUS":{"name":"Lion, Spider, Lion"}},"number":2,
// "volume_number":1,"series_id":3994,"volume_id":4733,"chapter_id":312270,
// "release_date":"",}
// This item represents a Chapter within a series
final public class ChapterItem implements Parcelable {

    // member variables
    private final long   chapterId;
    private final long   chapterNum;
    private final long   volumeId;
    private final long   volumeNum;
    private final boolean isPremium;
    private final boolean isNew;
    private final int    seriesId;
    private final String readingDirection;
    private final String localeName;

    private int          lastReadPage;
    private int          numPages;

    // constructors

    private ChapterItem(String name, long chapterId, long volumeId, long chapterNum,
            long volumeNum, int seriesId, String readingDirection, boolean isPremium,
            boolean isNew, int lastReadPage, int numPages) {
        this.localeName = name;
        this.chapterId = chapterId;
        this.volumeId = volumeId;
        this.chapterNum = chapterNum;
        this.volumeNum = volumeNum;
        this.isPremium = isPremium;
        this.seriesId = seriesId;
        this.readingDirection = readingDirection;
        this.isNew = isNew;
        this.lastReadPage = lastReadPage;
        this.numPages = numPages;
    }

    // Parcel support
    private ChapterItem(Parcel in) {
        chapterId = in.readLong();
        chapterNum = in.readLong();
        volumeId = in.readLong();
        volumeNum = in.readLong();
        seriesId = in.readInt();
        readingDirection = in.readString();
        isPremium = in.readByte() != 0;
        isNew = in.readByte() != 0;
        lastReadPage = in.readInt();
        numPages = in.readInt();
        localeName = in.readString();
    }

    public static final Parcelable.Creator<ChapterItem> CREATOR = new Parcelable.Creator<ChapterItem>() {
        @Override
        public ChapterItem createFromParcel(Parcel in) {
            return new ChapterItem(in);
        }

        @Override
        public ChapterItem[] newArray(int size) {
            return new ChapterItem[size];
        }
    };

    // factories
    private static ChapterItem parseItem(JSONObject rec) {
        ChapterItem item = null;
        try {

            JSONObject locale = rec.getJSONObject("locale");

            // Defaults for absent keys are: ids and numbers 0, empty reading direction, not
            // premium, not new, page 0 of 1. numPages starts at 1, so a chapter without page_logs
            // reports one page.
            long chapterId = 0, volumeId = 0, chapterNum = 0, volumeNum = 0;
            int seriesId = 0;
            String readingDirection = "";
            boolean isPremium = false;
            boolean isNew = false;
            int lastReadPage = 0;
            int numPages = 1;

            if (rec.has("chapter_id"))
                chapterId = rec.getLong("chapter_id");

            if (rec.has("volume_id"))
                volumeId = rec.getLong("volume_id");

            if (rec.has("number"))
                chapterNum = rec.getLong("number");

            // The value's string form is compared against "null", so a JSON null volume_number is
            // skipped and volumeNum stays 0. Without this check, getLong would throw and the whole
            // chapter would be lost.
            if (rec.has("volume_number")
                    && !rec.getString("volume_number").equalsIgnoreCase("null"))
                volumeNum = rec.getLong("volume_number");

            if (rec.has("series_id"))
                seriesId = rec.getInt("series_id");

            if (rec.has("reading_direction"))
                readingDirection = rec.getString("reading_direction");

            // viewable is inverted into isPremium: viewable false gives isPremium true, and
            // viewable true gives false. If the key is absent, isPremium stays false.
            if (rec.has("viewable")) {
                if (false == rec.getBoolean("viewable"))
                    isPremium = true;
                else
                    isPremium = false;
            }

            if (rec.has("is_new"))
                isNew = rec.getBoolean("is_new");

            if (rec.has("page_logs")) {
                // A page_logs value that is present but not an object (the bookmark sample carries
                // page_logs:false) throws here, and the chapter is dropped.
                JSONObject pagelog = rec.getJSONObject("page_logs");

                if (pagelog.has("current_page"))
                    lastReadPage = pagelog.getInt("current_page");

                if (pagelog.has("total_pages"))
                    numPages = pagelog.getInt("total_pages");
            }

            // level 3
            JSONObject enUs = locale.getJSONObject("enUS");
            String localeName = enUs.getString("name");

            item = new ChapterItem(localeName, chapterId, volumeId, chapterNum, volumeNum,
                    seriesId, readingDirection, isPremium, isNew, lastReadPage, numPages);
        } catch (JSONException e) {
        }

        // Null on any JSON error; the array parser skips nulls.
        return item;
    }

    public static ArrayList<ChapterItem> parseItemArray(String s) {
        ArrayList<ChapterItem> list = null;
        try {
            JSONObject json = new JSONObject(s);
            JSONArray chapterArray = json.getJSONArray("chapters");
            list = parseItemArray(chapterArray);
        } catch (Exception e) {
        }

        // Null, not empty, when the text is not an object with a chapters array; callers must
        // check for null.
        return list;
    }

    private static ArrayList<ChapterItem> parseItemArray(JSONArray chapterArray) {
        ArrayList<ChapterItem> list;
        try {
            list = new ArrayList<ChapterItem>(chapterArray.length());
            for (int i = 0; i < chapterArray.length(); i++) {
                ChapterItem item = parseItem(chapterArray.getJSONObject(i));
                if (item != null)
                    list.add(item);
            }
        } catch (JSONException e) {
            // An element that is not an object discards the whole list. A record whose fields fail
            // is treated differently: parseItem returns null and only that record is skipped.
            list = null;
        }
        return list;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order here must match the Parcel constructor exactly; a new field has to go in at
        // the same position in both. Booleans travel as one byte each, 1 or 0.
        out.writeLong(chapterId);
        out.writeLong(chapterNum);
        out.writeLong(volumeId);
        out.writeLong(volumeNum);
        out.writeInt(seriesId);
        out.writeString(readingDirection);
        out.writeByte((byte) (isPremium ? 1 : 0));
        out.writeByte((byte) (isNew ? 1 : 0));
        out.writeInt(lastReadPage);
        out.writeInt(numPages);
        out.writeString(localeName);
    }

    public int getLastReadPage() {
        return lastReadPage;
    }

    public void setLastReadPage(int page) {
        lastReadPage = page;
    }

    public int getNumPages() {
        return numPages;
    }

    public void setNumPages(int pages) {
        numPages = pages;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public long getChapterId() {
        return chapterId;
    }

    public long getChapterNum() {
        return chapterNum;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getLocaleName() {
        return localeName;
    }

    public String getReadingDirection() {
        // Returns an empty string instead of null.
        return readingDirection != null ? readingDirection : "";
    }

    public int getSeriesId() {
        return seriesId;
    }
}
