/*
 * Records the current series name and chapter number as Crashlytics custom keys, so crash reports
 * show what was being read.
 */
package app.tracking;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class SeriesTracker {

    public static void setSeriesName(String series) {
        FirebaseCrashlytics.getInstance().setCustomKey("series_name", series);
        // Resets the chapter to -1 so a chapter from an earlier series does not stay attached.
        FirebaseCrashlytics.getInstance().setCustomKey("chapter_num", -1);
    }

    public static void setChapterNumber(int chapter) {
        FirebaseCrashlytics.getInstance().setCustomKey("chapter_num", chapter);
    }

    public static void setSeriesAndChapter(String series, int chapter) {
        setSeriesName(series);
        setChapterNumber(chapter);
    }

}
