/*
 * Tags crash reports with the series and chapter being read. start sets up the crash reporter with
 * the context, and the setters overwrite two custom keys on it.
 */
package com.obvovan.track;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public final class CrashlyticsTracking {
  private CrashlyticsTracking() { }

  private static final String SERIES_NAME = "series_name";
  private static final String CHAPTER_NUM = "chapter_num";

  public static void start(Context context) {
    Fabric.with(context, new Crashlytics());
  }

  public static void setSeries(String seriesName) {
    Crashlytics.setString(SERIES_NAME, seriesName);
    // The chapter resets to -1 so that a report made after a series change does not carry the old
    // chapter. setSeriesAndChapter then overwrites it with the real number.
    Crashlytics.setInt(CHAPTER_NUM, -1);
  }

  private static void setChapter(int chapterNum) {
    Crashlytics.setInt(CHAPTER_NUM, chapterNum);
  }

  public static void setSeriesAndChapter(String seriesName, int chapterNum) {
    setSeries(seriesName);
    setChapter(chapterNum);
  }
}
