/*
 * Opens ViewMangaActivity under Robolectric on chapter 1001 of series 101 and checks the bookmark
 * button against StandIn's recorded state and the app's own bookmark lookup. setUp resets StandIn
 * before each test, and openChapter waits for pages before any click. tapPage pages the reader by
 * touch and draws frames until the page group reports the expected screen, so the icon can be
 * checked after each page change.
 */
package com.obvovan.viewmanga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;

/** The reader's bookmark toggle, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ViewMangaActivityBookmarkTest {
    private MangaApplication app;

    @Before
    public void setUp() {
        // Clearing StandIn here keeps bookmarks and accounts from one test out of the next; the
        // refusal test calls it again mid-test.
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    private void logIn() {
        StandIn.signUp("reader@example.com", "secret1");
        StandIn.logIn(app, "reader@example.com", "secret1");
    }

    /** The reader as series detail opens it for the first chapter of series 101. */
    private ViewMangaActivity openChapter() {
        Intent intent = new Intent(app, ViewMangaActivity.class);
        intent.putExtra("series_id", 101L);
        intent.putExtra("chapter_id", 1001L);
        ViewMangaActivity reader = Screens.start(intent);
        // Pages load asynchronously; until the adapter holds any, a click or tap would have no
        // page to act on.
        StandIn.waitFor(() -> reader.adapter.getCount() > 0);
        return reader;
    }

    /** A tap on the page at a fraction of its width; chapter 1001 reads right to left, so the left third goes forward. */
    private static void tapPage(ViewMangaActivity reader, float fractionOfWidth, int expectedScreen) {
        PageGroup group = reader.pageGroup;
        // For example, 1/6 of the width taps near the left edge and 5/6 near the right, both at
        // half the height.
        float x = group.getWidth() * fractionOfWidth, y = group.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The page scrolls as frames are drawn (PageGroup.computeScroll), so frames are drawn
        // until it has settled.
        View window = reader.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 40 rounds of 50 ms of looper time, about 2 s, stopping early once the group
        // reports the expected screen; the assertion below fails if it never does.
        for (int i = 0; i < 40 && group.lastReportedScreen != expectedScreen; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(frame);
        }
        assertEquals(expectedScreen, group.lastReportedScreen);
    }

    private static JSONArray marksOnStandIn() throws Exception {
        JSONArray marks = StandIn.state().getJSONObject("bookmarks").optJSONArray("1001");
        // The chapter has no key under bookmarks until something is marked, so a missing array is
        // treated as empty and length() stays usable.
        return marks == null ? new JSONArray() : marks;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theToggleBookmarksThePageShownAndShowsItAsThePageChanges() throws Exception {
        logIn();
        ViewMangaActivity reader = openChapter();
        assertFalse(reader.bookmarkIcon.isSelected());

        Screens.click(reader, R.id.bookmark_button);
        StandIn.waitFor(reader.bookmarkIcon::isSelected);
        // The first entry stored for chapter 1001 is 100101, the same id later passed to
        // app.findBookmark.
        assertEquals(100101, marksOnStandIn().getLong(0));
        Screens.png(reader, new File("target/reader-bookmarked.png"));

        // Moving forward to screen 1 clears the icon because only the first page is marked; moving
        // back to screen 0 selects it again.
        tapPage(reader, 1 / 6f, 1);
        assertFalse(reader.bookmarkIcon.isSelected());
        tapPage(reader, 5 / 6f, 0);
        assertTrue(reader.bookmarkIcon.isSelected());

        Screens.click(reader, R.id.bookmark_button);
        StandIn.waitFor(() -> !reader.bookmarkIcon.isSelected());
        assertEquals(0, marksOnStandIn().length());
        // Removal has to reach both StandIn's list and the app's local lookup.
        assertNull(app.findBookmark(100101));
    }

    @Test
    public void aGuestIsToldToLogInAndNothingIsSent() throws Exception {
        ViewMangaActivity reader = openChapter();

        Screens.click(reader, R.id.bookmark_button);
        // The toast is checked right after the click, with no waiting.
        assertEquals(reader.getString(R.string.reader_login_to_bookmark), ShadowToast.getTextOfLatestToast());
        assertFalse(reader.bookmarkIcon.isSelected());
        // The whole bookmarks object is empty, so no chapter got an entry.
        assertEquals(0, StandIn.state().getJSONObject("bookmarks").length());
    }

    @Test
    public void anAddTheStandInRefusesIsToldAndThePageStaysUnmarked() {
        logIn();
        ViewMangaActivity reader = openChapter();
        // Resetting after the reader is open clears StandIn's state while the app keeps its
        // session, and that is what makes this add fail.
        StandIn.reset();

        Screens.click(reader, R.id.bookmark_button);
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error adding bookmark", ShadowToast.getTextOfLatestToast());
        assertFalse(reader.bookmarkIcon.isSelected());
        assertNull(app.findBookmark(100101));
    }
}
