/*
 * Parses a chapter JSON response into a list of pages. Each page holds ids and image URLs from its
 * US-English locale entry, plus two sets of panel outlines built from the same polygon data. The
 * composed set keeps the polygon points as given, while the mobile set scales them so the locale
 * image fits within 1800 by 1200. parseItemArray(String) is the entry point: it reads the chapter
 * number and the page array, then builds one item per page with a 1-based page number.
 * setIsComposedImage then selects which panel set getPanel and panelSize read from.
 */
package com.obvovan.api;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PageItem {

    /**
     * Bounding box that the mobile panel coordinates are scaled into, keeping the image's aspect
     * ratio.
     */
    private static final double COMPOSED_IMAGE_WIDTH = 1800.0;
    private static final double COMPOSED_IMAGE_HEIGHT = 1200.0;
    private final long pageNum;
    private final long pageId;
    private final long chapterId;
    private final long chapterNum;
    private final String thumbUrl;
    private final String localeEncryptedMobileImageUrl;
    private final String localeEncryptedComposedImageUrl;

    /**
     * Parallel lists built from the same polygons; each keeps only the panels that report isValid,
     * so their sizes can differ.
     */
    private ArrayList<Panel> composedPanels;
    private ArrayList<Panel> mobilePanels;

    /**
     * Composed panels are used until setIsComposedImage(false) is called.
     */
    private boolean useComposedImage = true;

    private PageItem(long pageId, long chapterId, long pageNum, long chapterNum, String thumb, String low,
                     String composed, ArrayList<Panel> composedPanels, ArrayList<Panel> mobilePanels) {
        this.pageId = pageId;
        this.chapterId = chapterId;
        this.pageNum = pageNum;
        this.chapterNum = chapterNum;
        this.thumbUrl = thumb;
        this.localeEncryptedMobileImageUrl = low;
        this.localeEncryptedComposedImageUrl = composed;
        this.composedPanels = composedPanels;
        this.mobilePanels = mobilePanels;
    }

    public long getPageId() {
        return pageId;
    }

    public long getChapterId() {
        return chapterId;
    }

    public long getChapterNum() {
        return chapterNum;
    }

    public long getPageNum() {
        return pageNum;
    }

    public String getThumbUrl() {
        // The getters below return an empty string rather than null when the JSON value was
        // absent.
        return thumbUrl != null ? thumbUrl : "";
    }

    public String getLocaleEncryptedMobileImageUrl() {
        return localeEncryptedMobileImageUrl != null ? localeEncryptedMobileImageUrl : "";
    }

    public String getLocaleEncryptedComposedImageUrl() {
        return localeEncryptedComposedImageUrl != null ? localeEncryptedComposedImageUrl : "";
    }

    /**
     * Returns null if any field is missing or malformed, since every exception is caught; the page
     * number comes from the caller, not the JSON.
     */
    private static PageItem parseItem(JSONObject obj, long chapterNum, int pageNum) {

        PageItem item = null;
        try {
            JSONObject oLocale = obj.getJSONObject("locale");
            // Locale.US.toString() is "en_US", so the locale object is looked up under the key
            // "enUS".
            JSONObject locale = oLocale.getJSONObject(Locale.US.toString().replace("_", ""));
            JSONArray panelArray = obj.getJSONArray("panels");
            long pageid = obj.getLong("page_id");
            long chapterid = obj.getLong("chapter_id");
            String thumb = obj.getString("thumb_url");
            long localeWidth = locale.getLong("composed_image_width");
            long localeHeight = locale.getLong("composed_image_height");
            String locale_low = locale.getString("encrypted_mobile_image_url");
            String locale_composed = locale.getString("encrypted_composed_image_url");

            double widthRatio = 0;
            double heightRatio = 0;

            // A wide image is scaled to width 1800 and a tall one to height 1200, with the same
            // ratio on both axes. For example, 3600x1200 has a ratio of 3, above 1.5, so the
            // factor is 1800/3600 = 0.5 and point (1000,600) maps to (500,300). For 800x1200, the
            // ratio is about 0.67, so the factor is 1200/1200 = 1.0.
            if ((double) localeWidth / (double) localeHeight > 1.5) {
                widthRatio = COMPOSED_IMAGE_WIDTH / (double) localeWidth;
                heightRatio = widthRatio;
            } else {
                heightRatio = COMPOSED_IMAGE_HEIGHT / (double) localeHeight;
                widthRatio = heightRatio;
            }

            ArrayList<Panel> composedPanels = new ArrayList<>();
            ArrayList<Panel> mobilePanels = new ArrayList<>();
            for (int j = 0; j < panelArray.length(); j++) {
                JSONObject tempPanel = panelArray.getJSONObject(j);
                Panel composedPanel = new Panel();
                Panel mobilePanel = new Panel();

                JSONArray polygon = tempPanel.getJSONArray("polygon");

                for (int k = 0; k < polygon.length(); k++) {
                    JSONArray pointJson = polygon.getJSONArray(k);
                    Point composedPanelPoint = new Point();
                    Point mobilePanelPoint = new Point();
                    // Casting to int truncates any fractional coordinate, both here and after
                    // scaling.
                    composedPanelPoint.x = (int) pointJson.getDouble(0);
                    composedPanelPoint.y = (int) pointJson.getDouble(1);
                    if (widthRatio != 0) {
                        mobilePanelPoint.x = (int) (pointJson.getDouble(0) * widthRatio);
                        mobilePanelPoint.y = (int) (pointJson.getDouble(1) * heightRatio);
                    } else {
                        mobilePanelPoint = null;
                    }

                    composedPanel.addPoint(composedPanelPoint);
                    mobilePanel.addPoint(mobilePanelPoint);
                }

                if (composedPanel.isValid()) composedPanels.add(composedPanel);
                if (mobilePanel.isValid()) mobilePanels.add(mobilePanel);
            }

            item = new PageItem(pageid, chapterid, pageNum, chapterNum, thumb, locale_low, locale_composed,
                    composedPanels, mobilePanels);
        } catch (Exception e) {
        }
        return item;
    }

    private static ArrayList<PageItem> parseItemArray(JSONArray ja, long chapterNum) {

        ArrayList<PageItem> pages = null;
        try {

            // A page that fails to parse is stored as a null entry, so the list keeps one slot per
            // JSON element. A JSONException while walking the array discards the whole list and
            // returns null.
            pages = new ArrayList<PageItem>(ja.length());
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                // Pages are numbered from 1 by their position in the array.
                PageItem p = parseItem(jo, chapterNum, i + 1);
                pages.add(p);
            }
        } catch (JSONException e) {
            pages = null;
        }
        return pages;
    }

    /**
     * Returns null, instead of throwing, when the text is not valid JSON or lacks chapter.number
     * or pages.
     */
    public static ArrayList<PageItem> parseItemArray(String json) throws JSONException {
        ArrayList<PageItem> plist = null;
        try {
            JSONObject jo = new JSONObject(json);
            JSONObject chapter = jo.getJSONObject("chapter");
            JSONArray arr = jo.getJSONArray("pages");
            long chapterNum = chapter.getLong("number");
            plist = parseItemArray(arr, chapterNum);
        } catch (Exception e) {
        }
        return plist;
    }

    /**
     * The index must be below panelSize() for the currently selected panel set.
     */
    public Panel getPanel(int location) {
        return useComposedImage ? composedPanels.get(location) : mobilePanels.get(location);
    }

    public int panelSize() {
        return useComposedImage ? composedPanels.size() : mobilePanels.size();
    }

    public void setIsComposedImage(boolean value) {
        useComposedImage = value;
    }
}
