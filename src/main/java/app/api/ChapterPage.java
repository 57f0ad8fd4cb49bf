/*
 * Turns a chapter JSON reply into a list of page objects, each holding ids, image URLs and two
 * sets of panel polygons. One set keeps the raw coordinates; the other is scaled so the composed
 * image maps to 1800 wide or 1200 high. parseChapter reads the chapter number and the pages array,
 * parsePages numbers the pages from 1, and parsePage builds each one. The useFirst flag chooses
 * which polygon set getPanel and getPanelCount read.
 */
package app.api;

import android.graphics.Point;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChapterPage {
    public final long chapterId;
    public final long chapterNumber;
    public final String composedImageUrl;
    public final String mobileImageUrl;
    public final long pageId;
    public final long index;
    public final String thumbUrl;
    /**
     * Starts true, so the panel getters read the raw-coordinate list. The two lists can differ in
     * length, because invalid polygons are dropped separately from each set.
     */
    public boolean useFirst = true;
    public ArrayList<PanelPolygon> panels;
    public ArrayList<PanelPolygon> altPanels;

    // 漫画的基本内容描述内容
    public ChapterPage(long pageId, long chapterId, long index, long number, String thumbUrl, String mobileImageUrl, String composedImageUrl, ArrayList<PanelPolygon> panels, ArrayList<PanelPolygon> altPanels) {
        this.pageId = pageId;
        this.chapterId = chapterId;
        this.index = index;
        this.chapterNumber = number;
        this.thumbUrl = thumbUrl;
        this.mobileImageUrl = mobileImageUrl;
        this.composedImageUrl = composedImageUrl;
        this.panels = panels;
        this.altPanels = altPanels;
    }

    public long getChapterId() {
        return this.chapterId;
    }

    public long getChapterNumber() {
        return this.chapterNumber;
    }

    /**
     * The URL getters return an empty string instead of null, so callers need no null check.
     */
    public String getComposedImageUrl() {
        return this.composedImageUrl == null ? "" : this.composedImageUrl;
    }

    public String getMobileImageUrl() {
        return this.mobileImageUrl == null ? "" : this.mobileImageUrl;
    }

    public long getPageId() {
        return this.pageId;
    }

    public long getIndex() {
        return this.index;
    }

    /**
     * idx indexes whichever list useFirst selects; an index out of range throws from
     * ArrayList.get.
     */
    public PanelPolygon getPanel(int idx) {
        return this.useFirst ? this.panels.get(idx) : this.altPanels.get(idx);
    }

    public String getThumbUrl() {
        return this.thumbUrl == null ? "" : this.thumbUrl;
    }

    public int getPanelCount() {
        return this.useFirst ? this.panels.size() : this.altPanels.size();
    }

    public void setUseFirst(boolean useFirst) {
        this.useFirst = useFirst;
    }

    public static ChapterPage parsePage(JSONObject jObject, long number, int index) {

        JSONArray panels = null;
        long pageId;
        long chapterId;
        String thumbUrl;
        long composedWidth;
        long composedHeight;
        String mobileImageUrl;
        String composedImageUrl;
        try {
            // All fields are read before any panel is built, so a missing locale, id or URL makes
            // the whole page null.
            JSONObject enLocale = jObject.getJSONObject("locale").getJSONObject("enUS");
            panels = jObject.getJSONArray("panels");
            pageId = jObject.getLong("page_id");
            chapterId = jObject.getLong("chapter_id");
            thumbUrl = jObject.getString("thumb_url");
            composedWidth = enLocale.getLong("composed_image_width");
            composedHeight = enLocale.getLong("composed_image_height");
            mobileImageUrl = enLocale.getString("encrypted_mobile_image_url");
            composedImageUrl = enLocale.getString("encrypted_composed_image_url");
        } catch (Exception e) {
            return null;
        }

        double scaleFactor;
        // Wide pages are scaled by width, others by height. A 2400x1200 image has ratio 2.0, which
        // is above 1.5, so the factor is 1800/2400 = 0.75. A 1000x1500 image has ratio 0.67, so
        // the factor is 1200/1500 = 0.8.
        double ratio = (double) composedWidth / (double) composedHeight;
        if (ratio > 1.5) {
            scaleFactor = 1800.0 / (double) composedWidth;
        } else {
            scaleFactor = 1200.0 / (double) composedHeight;
        }

        try {
            ArrayList<PanelPolygon> panelPolygons = new ArrayList<>();
            ArrayList<PanelPolygon> altPanelPolygons = new ArrayList<>();
            for (int i = 0; i < panels.length(); i++) {
                JSONObject panelObject = panels.getJSONObject(i);
                PanelPolygon panelPolygon = new PanelPolygon();
                PanelPolygon altPanelPolygon = new PanelPolygon();
                JSONArray polygon = panelObject.getJSONArray("polygon");
                for (int j = 0; j < polygon.length(); j++) {
                    JSONArray polyP = polygon.getJSONArray(j);
                    Point value = new Point();
                    Point altValue = new Point();
                    // The int cast truncates toward zero, so 10.9 becomes 10. Alt points are
                    // scaled from the unrounded double before truncation.
                    value.x = (int) polyP.getDouble(0);
                    value.y = (int) polyP.getDouble(1);
                    if (scaleFactor != 0.0) {
                        altValue.x = (int) (polyP.getDouble(0) * scaleFactor);
                        altValue.y = (int) (polyP.getDouble(1) * scaleFactor);
                    } else {
                        altValue = null;
                    }
                    panelPolygon.addPoint(value);
                    altPanelPolygon.addPoint(altValue);
                }
                // Polygons in which no two consecutive non-null points differ are dropped, so
                // panel indexes count only the polygons that were kept.
                if (panelPolygon.isValid()) {
                    panelPolygons.add(panelPolygon);
                }
                if (altPanelPolygon.isValid()) {
                    altPanelPolygons.add(altPanelPolygon);
                }
            }
            return new ChapterPage(pageId, chapterId, index, number, thumbUrl, mobileImageUrl, composedImageUrl, panelPolygons, altPanelPolygons);
        } catch (Exception e2) {
            return null;
        }

    }

    /**
     * Page index is 1-based (i + 1), and every page shares the chapter number. A page that
     * parsePage rejects is stored as null rather than skipped, so list positions still match the
     * array. A non-object entry makes the whole result null.
     */
    public static ArrayList<ChapterPage> parsePages(JSONArray jArray, long number) {
        try {
            ArrayList<ChapterPage> pages = new ArrayList<>(jArray.length());
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject pObj = jArray.getJSONObject(i);
                pages.add(parsePage(pObj, number, i + 1));
            }
            return pages;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Any failure, including non-JSON input or a missing chapter number, returns null rather than
     * an empty list.
     */
    public static ArrayList<ChapterPage> parseChapter(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONObject chapter = json.getJSONObject("chapter");
            JSONArray pages = json.getJSONArray("pages");
            return parsePages(pages, chapter.getLong("number"));
        } catch (Exception e) {
            return null;
        }
    }
}
