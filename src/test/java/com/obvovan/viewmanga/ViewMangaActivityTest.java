/*
 * Drives ViewMangaActivity under Robolectric with native graphics, starting it from the intents
 * its callers build: series detail, a bookmark, or the notification a push broadcast posts.
 * Helpers build touch events by hand and advance the main looper in 16 ms steps, drawing the decor
 * view into a shared bitmap after each step, so page scrolls, zooms and masks progress and their
 * pixels can be sampled. The tests cover showing and paging a chapter, right-to-left order, zoom,
 * guide mode, loading the next chapter, saving and reporting viewed pages, locked chapters, error
 * paths, image decoding, panel geometry and a landscape layout. start replaces the reader,
 * controller and frame fields together, and setUp resets StandIn before each test.
 */
package com.obvovan.viewmanga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.api.ChapterPage;
import app.manga.view.ZoomableImageView;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.LoginActivity;
import com.obvovan.main.MainActivity;
import com.obvovan.upsell.FreeTrialActivity;

import java.io.File;
import java.time.Duration;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The reader, opened with the intents its callers send, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewMangaActivityTest {
    private MangaApplication app;
    /**
     * Kept so a test can drive the lifecycle itself, as with pause, stop and destroy.
     */
    private ActivityController<ViewMangaActivity> controller;
    private ViewMangaActivity reader;
    /**
     * The bitmap settle draws into and brightness reads; null until the first settle after each
     * start, so it takes the size of the current window.
     */
    private Bitmap frame;

    @Before
    public void setUp() {
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    // ---- the intents the callers send

    /** SeriesDetailFragment.openChapter and LoginFragment: series_id, chapter_id, page_num when not 0. */
    private Intent fromSeriesDetail(long seriesId, long chapterId, int pageNum) {
        Intent intent = new Intent(app, ViewMangaActivity.class).putExtra("series_id", seriesId).putExtra("chapter_id", chapterId);
        // page_num is added only when nonzero; an intent without it opens at page 1, while
        // page_num 3 opens "PAGE 3", so the number is 1-based.
        return pageNum != 0 ? intent.putExtra("page_num", pageNum) : intent;
    }

    /** BookmarksAdapter's cover click. */
    private Intent fromBookmark(long seriesId, long chapterId, long pageId) {
        // intent_from 2 marks the bookmark route, and page_id picks the page inside the chapter.
        return new Intent(app, ViewMangaActivity.class).putExtra("intent_from", 2).putExtra("series_id", seriesId)
                .putExtra("chapter_id", chapterId).putExtra("page_id", pageId);
    }

    /** The intent of the notification PushNotificationBroadcastReceiver posts for a chapter message. */
    private Intent fromNotification(String seriesId, String chapterNumber) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("body", "A new chapter is out")
                .putExtra("content_type", "chapter").putExtra("series_id", seriesId).putExtra("chapter_number", chapterNumber));
        // Idling delivers the broadcast, so the receiver has posted its notification before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the intent saved in the first notification's PendingIntent, which is what tapping
        // the notification would start.
        return shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
    }

    private ViewMangaActivity start(Intent intent) {
        // setup() runs create, start and resume and makes the window visible, so views have sizes
        // before any touch.
        controller = Robolectric.buildActivity(ViewMangaActivity.class, intent).setup();
        reader = controller.get();
        // Dropping the old frame makes the next settle allocate one sized to this reader's window.
        frame = null;
        return reader;
    }

    /** Starts the reader and waits until the page it opens at shows its image. */
    private ViewMangaActivity open(Intent intent) {
        start(intent);
        // Images arrive asynchronously; the extra 100 ms of frames lets the page draw before the
        // test inspects it.
        StandIn.waitFor(() -> shown() != null);
        settle(100);
        return reader;
    }

    private ZoomableImageView shown() {
        ZoomableImageView view = reader.pageGroup.getPageView(reader.pageGroup.getCurrentScreen());
        // Null both while the current screen has no view and while its image has not been set yet.
        return view != null && view.getDrawable() != null ? view : null;
    }

    private void logIn(String email, boolean premium) {
        StandIn.signUp(email, "secret1");
        // Premium is granted before logging in so the session starts with that status.
        if (premium) StandIn.makePremium(email);
        StandIn.logIn(app, email, "secret1");
    }

    // ---- the screen: time passes with a redraw every 16 ms, as on a display

    private void settle(long ms) {
        View root = reader.getWindow().getDecorView();
        // Time advances in whole 16 ms steps, rounding up: settle(32) runs 2 steps, settle(100)
        // runs 7, which is 112 ms of looper time.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (frame == null) frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Each step draws a full frame, so work done while drawing keeps advancing and frame
            // holds the latest pixels.
            root.draw(new Canvas(frame));
        }
    }

    private static MotionEvent touch(long down, int action, float... xy) {
        // Coordinates come in x, y pairs: four floats give two pointers, and an odd last value is
        // ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids run 0, 1, … in order, so the second finger is id 1 at index 1, matching
            // the index pinch shifts into its pointer actions.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All events of one gesture share its down time; the event time is the current clock, and
        // the source is the touchscreen.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        // Events go to the activity, so they reach whichever view lies under the point, including
        // the slider and the bars.
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        settle(32);
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y));
    }

    private void doubleTap(float x, float y) {
        tap(x, y);
        settle(64);
        // The second press comes 64 ms after the first release; the assertions after a double tap
        // rely on the 400 ms of frames that follow.
        tap(x, y);
        settle(400);
    }

    /** One finger from x0 to x1 at height y in moves of 16 ms; released unless release is false. */
    private void drag(float x0, float x1, float y, int moves, boolean release) {
        long down = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x0, y));
        for (int i = 1; i <= moves; i++) {
            settle(16);
            // Move i puts the finger at x0 + (x1 - x0) * i / moves; drag(280, 80, 235, 5, true)
            // passes 240, 200, 160, 120 and 80.
            reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / moves, y));
        }
        // Leaving the finger down lets the end-of-chapter test read the pull caption before
        // lifting.
        if (release) reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x1, y));
        // 1200 ms of frames after the gesture let any resulting scroll finish before the caller
        // asserts.
        settle(1200);
    }

    /** Two fingers on a horizontal line through the page centre, from span from to span to. */
    private void pinch(float from, float to) {
        // The fixed centre (160, 235) is half of 320 by 470, the view size the panel-fitting test
        // also uses.
        float cx = 160, cy = 235;
        long down = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, cx - from / 2, cy));
        // The second finger goes down through ACTION_POINTER_DOWN with pointer index 1 shifted
        // into the action, and the event carries both pointers.
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - from / 2, cy, cx + from / 2, cy));
        float span = from;
        for (int i = 1; i <= 8; i++) {
            settle(16);
            // The span is interpolated over 8 moves; pinch(180, 300) gives spans of 195, 210, … up
            // to 300.
            span = from + (to - from) * i / 8;
            reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, cx - span / 2, cy, cx + span / 2, cy));
        }
        // The second finger lifts first, with both pointers in the event, then the first finger
        // lifts alone at its last position.
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - span / 2, cy, cx + span / 2, cy));
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, cx - span / 2, cy));
        settle(100);
    }

    private String text(int id) {
        return ((TextView) reader.findViewById(id)).getText().toString();
    }

    private static float[] values(ZoomableImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    private int brightness(int x, int y) {
        int pixel = frame.getPixel(x, y);
        // Mean of red, green and blue, from 0 to 255; the tests treat above 150 as bright and
        // below 80 as masked. It reads the last frame settle drew, so it needs a settle first.
        return (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
    }

    private void png(String name) {
        Screens.png(reader, new File("target/reader-" + name + ".png"));
    }

    // ---- jobs

    @Test
    public void aChapterOpenedFromSeriesDetailShowsItsDecodedFirstPageAndTheInfoLabel() {
        open(fromSeriesDetail(102, 2001, 0));
        png("open");
        // the mobile image, decoded from the stand-in's XOR encoding at its full 800x1200
        assertEquals(800, shown().getDrawable().getIntrinsicWidth());
        assertEquals(1200, shown().getDrawable().getIntrinsicHeight());
        // Once the image shows, the first page view's page_view_switcher is INVISIBLE.
        assertEquals(View.INVISIBLE, reader.adapter.getViews().get(0).findViewById(R.id.page_view_switcher).getVisibility());
        assertEquals("CH.1, PAGE 1", text(R.id.info_text));
        assertEquals(3, reader.slider.getLength());
        // The slider is 0-based: position 0 of length 3 is page 1.
        assertEquals(0, reader.slider.getPosition());
    }

    @Test
    public void swipesTapsAndTheSliderPageThroughAndAMiddleTapTogglesTheControls() {
        open(fromSeriesDetail(102, 2001, 0));
        // In this left-to-right chapter a tap near the right edge goes forward and one near the
        // left edge goes back.
        tap(300, 235);
        settle(1200);
        assertEquals("CH.1, PAGE 2", text(R.id.info_text));
        tap(20, 235);
        settle(1200);
        assertEquals("CH.1, PAGE 1", text(R.id.info_text));
        drag(280, 80, 235, 5, true);
        assertEquals("CH.1, PAGE 2", text(R.id.info_text));
        // Page 2 sits one page width from the start: index 1 times 320.
        assertEquals(320, reader.pageGroup.getScrollX());
        assertEquals(1, reader.slider.getPosition());

        // A tap in the middle hides both bars, and a second tap shows them again.
        tap(160, 235);
        settle(400);
        assertEquals(View.INVISIBLE, reader.topBar.getVisibility());
        assertEquals(View.INVISIBLE, reader.bottomBar.getVisibility());
        tap(160, 235);
        settle(400);
        assertEquals(View.VISIBLE, reader.topBar.getVisibility());

        // the slider: its caption follows the thumb while dragging, the page follows on release
        long down = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 160, 450));
        settle(16);
        // Moving the thumb to x 310 near the slider's right end selects the last page, and the
        // caption follows before release.
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 310, 450));
        settle(16);
        png("slider");
        assertEquals(View.VISIBLE, reader.caption.getVisibility());
        assertEquals("Page 3/3", reader.caption.getText().toString());
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 310, 450));
        settle(1200);
        assertEquals(View.INVISIBLE, reader.caption.getVisibility());
        assertEquals("CH.1, PAGE 3", text(R.id.info_text));
    }

    @Test
    public void aRightToLeftChapterPagesTheOtherWay() {
        open(fromSeriesDetail(101, 1001, 0));
        // page 1 sits on the right, page 2 to its left
        assertTrue(reader.pageGroup.getChildAt(1).getLeft() < reader.pageGroup.getChildAt(0).getLeft());
        // The slider origin is 1 for this right-to-left chapter.
        assertEquals(1, reader.slider.getOrigin());
        // Reversed here: a tap near the right edge on page 1 stays on page 1, the left edge goes
        // forward, and a left-to-right drag also goes forward.
        tap(300, 235);
        settle(1200);
        assertEquals("CH.1, PAGE 1", text(R.id.info_text));
        tap(20, 235);
        settle(1200);
        assertEquals("CH.1, PAGE 2", text(R.id.info_text));
        drag(40, 240, 235, 5, true);
        assertEquals("CH.1, PAGE 3", text(R.id.info_text));
    }

    @Test
    public void pinchPanAndDoubleTapZoomThePage() {
        open(fromSeriesDetail(102, 2001, 0));
        ZoomableImageView page = shown();
        // The matrix scale at page.scale 1 is the baseline; afterwards the matrix scale is always
        // this fit times page.scale.
        float fit = values(page)[Matrix.MSCALE_X];
        // a pinch in leaves the fitted page as it is
        pinch(300, 180);
        assertEquals(1f, page.scale, 0.001f);
        assertEquals(fit, values(page)[Matrix.MSCALE_X], 0.001f);

        pinch(180, 300);
        // One pinch out zooms part way, and two further pinches reach the cap of 2.618.
        assertTrue(page.scale > 1.2f && page.scale < 2.618f);
        assertEquals(fit * page.scale, values(page)[Matrix.MSCALE_X], 0.001f);
        pinch(180, 320);
        pinch(180, 320);
        assertEquals(2.618f, page.scale, 0.001f);
        png("zoom");

        // a drag pans the zoomed page, but no further than its edge
        float x = values(page)[Matrix.MTRANS_X];
        drag(200, 160, 235, 4, true);
        // A 40 px drag to the left moves the zoomed image 40 px and does not turn the page.
        assertEquals(x - 40, values(page)[Matrix.MTRANS_X], 0.5f);
        drag(10, 310, 235, 5, true);
        // A 300 px drag to the right stops with the image's left edge at the view's left edge,
        // translation 0, still on page 1.
        assertEquals(0, values(page)[Matrix.MTRANS_X], 0.5f);
        assertEquals("CH.1, PAGE 1", text(R.id.info_text));

        // A double tap on the zoomed page returns it to the fit, and another zooms straight to the
        // cap.
        doubleTap(160, 235);
        assertEquals(1f, page.scale, 0.001f);
        assertEquals(fit, values(page)[Matrix.MSCALE_X], 0.001f);
        doubleTap(100, 100);
        assertEquals(2.618f, page.scale, 0.001f);
    }

    @Test
    public void theGuideStepsPanelByPanelMaskingTheRestAndLeavesToTheFittedPage() {
        open(fromSeriesDetail(102, 2001, 0));
        ZoomableImageView page = shown();
        int outsideBefore = brightness(160, 60);

        Screens.click(reader, R.id.guide_text);
        settle(300);
        png("guide");
        assertEquals("Exit guide", text(R.id.guide_text));
        // the first panel of "two_rows" fills the width and sits in the middle; above it is masked
        assertEquals(0, page.panelIndex);
        assertTrue(page.scale > 1);
        assertTrue(outsideBefore > 150);
        // At y 60, above the first panel, the page is dark now but was bright before the guide; y
        // 150 inside the panel stays bright.
        assertTrue(brightness(160, 60) < 80);
        assertTrue(brightness(160, 150) > 150);

        // Tapping right steps from panel 0 to panel 1; the next tap leaves this page for page 2,
        // which starts at its panel 0 with the mask still on.
        tap(300, 235);
        settle(300);
        assertEquals(1, page.panelIndex);
        tap(300, 235);
        settle(1200);
        assertEquals("CH.1, PAGE 2", text(R.id.info_text));
        assertEquals(0, shown().panelIndex);
        assertTrue(brightness(160, 60) < 80);

        Screens.click(reader, R.id.guide_text);
        settle(300);
        assertEquals("Guide", text(R.id.guide_text));
        // guideMode is a static field on PageGroup, cleared when the guide is left.
        assertFalse(PageGroup.guideMode);
        assertEquals(1f, shown().scale, 0.001f);
        assertTrue(brightness(160, 60) > 150);
    }

    @Test
    public void pullingPastTheLastPageLoadsTheNextChapter() {
        // page_num 3 opens the third and last page of chapter 2001.
        open(fromSeriesDetail(102, 2001, 3));
        assertEquals("CH.1, PAGE 3", text(R.id.info_text));
        // A 240 px pull past the last page in 20 px steps, with the finger still down, so the
        // caption can be read.
        drag(300, 60, 235, 12, false);
        png("end");
        assertEquals("Release\nto\nload\nnext\nchapter", text(R.id.end_info));
        reader.dispatchTouchEvent(touch(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 60, 235));
        // Lifting the finger loads chapter 2002; the wait ends when the adapter has switched and
        // its first image shows.
        StandIn.waitFor(() -> reader.adapter.chapterId == 2002 && shown() != null);
        settle(100);
        assertEquals("CH.2, PAGE 1", text(R.id.info_text));
        // The new chapter starts at its first page, with scroll 0.
        assertEquals(0, reader.pageGroup.getScrollX());
        assertEquals(4, reader.slider.getLength());
        // 2002 is the series' last chapter: no end page
        assertEquals(0, reader.adapter.getExtraCount());
    }

    @Test
    public void eachPageShownIsSavedTheViewedPagesAreReportedOnPauseAndTheChapterReopensThere() throws Exception {
        logIn("reader@example.com", true);
        open(fromSeriesDetail(102, 2001, 0));
        for (int page = 2; page <= 3; page++) {
            final int expected = page;
            tap(300, 235);
            settle(1200);
            // Each page shown is saved as the chapter's current page, 1-based, before the next
            // tap.
            StandIn.waitFor(() -> app.findChapterById(2001).getCurrentPage() == expected);
        }
        String user = String.valueOf(app.getSessionUserId());
        // StandIn's progress is keyed by user id and then chapter id; 200103 is the id of page 3,
        // as the page_ids list below shows.
        assertEquals(200103, StandIn.state().getJSONObject("progress").getJSONObject(user).getLong("2001"));

        // Pausing sends the viewed pages as one page_views entry.
        controller.pause();
        StandIn.waitFor(() -> StandIn.state().optJSONArray("page_views").length() == 1);
        JSONObject views = StandIn.state().getJSONArray("page_views").getJSONObject(0);
        // The TreeSet sorts and de-duplicates the ids, so the check does not depend on send order
        // or repeats.
        TreeSet<Long> ids = new TreeSet<>();
        for (int i = 0; i < views.getJSONArray("page_ids").length(); i++) ids.add(views.getJSONArray("page_ids").getLong(i));
        assertEquals("[200101, 200102, 200103]", ids.toString());
        assertEquals("premium", views.getString("premium"));
        // The first reader is torn down before open replaces the controller and reader fields.
        controller.stop().destroy();

        // series detail sends the chapter's current page
        open(fromSeriesDetail(102, 2001, app.findChapterById(2001).getCurrentPage()));
        assertEquals("CH.1, PAGE 3", text(R.id.info_text));
        assertEquals(2, reader.slider.getPosition());
    }

    @Test
    public void closingAReaderOpenedFromANotificationGoesToTheMainScreen() {
        // The chapter number arrives as the string "2.0" and opens chapter 2 of the series;
        // intent_from 1 marks the notification route.
        Intent intent = fromNotification("102", "2.0");
        assertEquals(1, intent.getIntExtra("intent_from", 0));
        open(intent);
        assertEquals("CH.2, PAGE 1", text(R.id.info_text));

        reader.finish();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag on the intent fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }

    // ---- rules and error paths

    @Test
    public void aLockedChapterOpensOnlyForAPremiumUserHoweverItIsReached() {
        // a guest, from a notification: the log-in screen for this series and chapter
        start(fromNotification("101", "3"));
        // start rather than open: this reader finishes without showing a page.
        StandIn.waitFor(() -> reader.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Chapter number "3" of series 101 is passed to the log-in screen as chapter id 1003.
        assertEquals(1003, next.getLongExtra("chapter_id", 0));
        // The log-in screen is the only activity started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // logged in but not premium, from a bookmark: the free trial
        logIn("free@example.com", false);
        start(fromBookmark(101, 1003, 100302));
        StandIn.waitFor(() -> reader.isFinishing());
        assertEquals(FreeTrialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPremiumUserOpensALockedBookmarkAtItsPage() {
        logIn("premium@example.com", true);
        open(fromBookmark(101, 1003, 100302));
        // Page id 100302 opens the second page of chapter 3.
        assertEquals("CH.3, PAGE 2", text(R.id.info_text));
    }

    @Test
    public void theEndPageIsLeftOutWhenTheNextChapterIsLockedToTheUser() {
        logIn("free@example.com", false);
        open(fromSeriesDetail(101, 1002, 5));
        assertEquals("CH.2, PAGE 5", text(R.id.info_text));
        // The next chapter is locked to this free user, so no end page is added.
        assertEquals(0, reader.adapter.getExtraCount());
        drag(60, 300, 235, 12, true);
        assertEquals(1002, reader.adapter.chapterId);
        // Pulling from the last page neither switches chapter nor moves the page.
        assertEquals("CH.2, PAGE 5", text(R.id.info_text));
    }

    @Test
    public void aSavedPagePastTheEndOpensTheLastPage() {
        open(fromSeriesDetail(104, 4002, 9));
        // page_num 9 on a three-page chapter opens page 3.
        assertEquals("CH.2, PAGE 3", text(R.id.info_text));
    }

    @Test
    public void aChapterThatCannotBeLoadedSaysSo() {
        // Chapter 9999 cannot be loaded, so the reader shows a toast and finishes.
        start(fromBookmark(101, 9999, 999901));
        StandIn.waitFor(() -> reader.isFinishing());
        assertEquals("This chapter could not be opened.", ShadowToast.getTextOfLatestToast());

        // premium when logging in, no longer on the stand-in: it refuses the pages
        logIn("lapsed@example.com", true);
        // After login, StandIn's premium flag for this account is set to 0, so the app still holds
        // premium while StandIn refuses the pages.
        StandIn.call("_test/premium", "email", "lapsed@example.com", "premium", "0");
        start(fromSeriesDetail(101, 1003, 0));
        // The adapter holds a single view while getCount() is 0; it shows the message checked
        // below.
        StandIn.waitFor(() -> reader.adapter.getViews().size() == 1);
        settle(100);
        png("no-images");
        assertEquals(0, reader.adapter.getCount());
        assertTrue(Screens.text(reader).contains("No images found for this chapter."));
    }

    @Test
    public void pageImagesAreDecodedFromTheirByteEncoding() {
        // The decoding loader returns a 240x360 bitmap for the encoded file and null for a plain
        // PNG.
        Bitmap page = app.getDecodingImageLoader().loadImageSync(StandIn.URL + "img/page/200101/composed.xor");
        assertEquals(240, page.getWidth());
        assertEquals(360, page.getHeight());
        // a plain image is no page image
        assertNull(app.getDecodingImageLoader().loadImageSync(StandIn.URL + "img/page/200101/thumb.png"));
    }

    @Test
    public void panelsAreScaledToTheMobileImageAndFittedToTheView() throws Exception {
        JSONObject json = new JSONObject().put("page_id", 1).put("chapter_id", 2).put("thumb_url", "t")
                .put("panels", new JSONArray("[{\"polygon\":[[0,0],[300,0],[300,100],[0,100]]}]"))
                .put("locale", new JSONObject().put("enUS", new JSONObject().put("composed_image_width", 3000)
                        .put("composed_image_height", 1000).put("encrypted_mobile_image_url", "m")
                        .put("encrypted_composed_image_url", "c")));
        ChapterPage wide = ChapterPage.parsePage(json, 7, 1);
        // Before setUseFirst(false), panel points are as in the JSON: the third corner is (300,
        // 100).
        assertEquals(300, wide.getPanel(0).points.get(2).x);
        wide.setUseFirst(false);
        // wider than 1.5:1, the mobile image is 1800 wide: 0.6 of the composed one
        assertEquals(new Point(180, 60), wide.getPanel(0).points.get(2));

        json.getJSONObject("locale").getJSONObject("enUS").put("composed_image_width", 1000).put("composed_image_height", 3000);
        ChapterPage tall = ChapterPage.parsePage(json, 7, 1);
        tall.setUseFirst(false);
        // otherwise it is 1200 high: 0.4 of the composed one
        assertEquals(new Point(120, 40), tall.getPanel(0).points.get(2));

        // fitted into a 320x470 view: 0.3 of the image's width on 2.618 times the view's, capped by
        // its height, and centred
        Vector<Point> fitted = tall.getPanel(0).fitToBounds(400, 1200, 320, 470, 2.618f);
        // 1.025 is 2.618 times 470 / 1200, about 0.392, the scale at which the 400x1200 image fits
        // the view's height.
        assertEquals(1.025f, tall.getPanel(0).getScale(), 0.001f);
        int left = 320, right = 0, top = 470, bottom = 0;
        for (Point p : fitted) {
            left = Math.min(left, p.x); right = Math.max(right, p.x);
            top = Math.min(top, p.y); bottom = Math.max(bottom, p.y);
        }
        // The fitted panel's bounding box has equal margins on both sides and top and bottom,
        // within 1 px.
        assertEquals(320 - right, left, 1);
        assertEquals(470 - bottom, top, 1);
    }

    @Test
    public void aSliderDragThatIsCancelledEndsAsARelease() {
        open(fromSeriesDetail(102, 2001, 0));
        long down = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 160, 450));
        settle(16);
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 310, 450));
        settle(16);
        assertEquals(View.VISIBLE, reader.caption.getVisibility());
        // e.g. the system takes the gesture over
        reader.dispatchTouchEvent(touch(down, MotionEvent.ACTION_CANCEL, 310, 450));
        settle(1200);
        // A cancelled slider drag ends like a release: the caption hides, dragging is cleared and
        // the page moves to where the thumb was.
        assertEquals(View.INVISIBLE, reader.caption.getVisibility());
        assertFalse(reader.slider.dragging);
        assertEquals("CH.1, PAGE 3", text(R.id.info_text));
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheReaderKeepsItsPageWhenItsViewGetsShorter() {
        open(fromSeriesDetail(102, 2001, 2));
        PageGroup group = reader.pageGroup;
        // In landscape the pages stack vertically: page_num 2 scrolls to the top of the second
        // child.
        assertEquals(group.getChildAt(1).getTop(), group.getScrollY());
        // less room than the display, as under a bar or in split screen
        ((android.view.ViewGroup.MarginLayoutParams) group.getLayoutParams()).bottomMargin = 40;
        group.requestLayout();
        settle(100);
        // After the view loses 40 px, each page is as tall as the shorter group, and the scroll
        // moves with the second page's top so the same page stays shown.
        assertEquals(group.getHeight(), group.getChildAt(1).getTop());
        assertEquals(group.getChildAt(1).getTop(), group.getScrollY());
    }
}
