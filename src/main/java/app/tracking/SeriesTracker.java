package app.tracking;

import c.c.b.h.c_2;

public final class SeriesTracker {

    public static void setSeriesName(String series) {
        c_2.a().a("series_name", series);
        // Any new series name resets the chapter to -1, so a chapter set earlier never carries
        // over to another series.
        c_2.a().a("chapter_num", -1);
    }

    public static void setChapterNumber(int chapter) {
        c_2.a().a("chapter_num", chapter);
    }

    public static void setSeriesAndChapter(String series, int chapter) {
        setSeriesName(series);
        // The chapter must be set after the name, because setSeriesName overwrites the chapter
        // with -1.
        setChapterNumber(chapter);
    }

}
