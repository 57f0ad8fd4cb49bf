/*
 * Drives the Bookmarks tab of MainActivity under Robolectric. Each test starts from
 * StandIn.reset(), sets up a user and their bookmarks through StandIn and the app's API, and opens
 * the tab. It then checks the grid, the empty hint, the bookmark button, toasts, and the reader
 * started from a cover. Waits go through StandIn.waitFor and idling the main looper, because
 * loading and bookmark changes finish after the click returns. marksOnStandIn reads StandIn's
 * "1001" bookmark entry, which the add and remove tests compare with the icon state.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import java.io.File;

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
import com.obvovan.main.MainActivity;
import com.obvovan.upsell.FreeTrialActivity;
import com.obvovan.viewmanga.ViewMangaActivity;

/** The Bookmarks tab of the main screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksFragmentTest {
    private MangaApplication app;

    @Before
    public void setUp() {
        // Runs before every test so that accounts and bookmarks made by an earlier test are not
        // seen by the next one.
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    private void logIn(String email) {
        StandIn.logIn(app, email, "secret1");
    }

    /** A user whose pages (chapter id, page id pairs) were bookmarked earlier, now logged in afresh. */
    private void userWithBookmarks(long... chapterAndPage) throws Exception {
        StandIn.signUp("marks@example.com", "secret1");
        logIn("marks@example.com");
        // Arguments come in pairs, so (1001, 100103, 2002, 200201) adds page 100103 of chapter
        // 1001 and page 200201 of chapter 2002. An odd count would read past the end at
        // chapterAndPage[i + 1].
        for (int i = 0; i < chapterAndPage.length; i += 2) app.getApi().addBookmark(chapterAndPage[i], chapterAndPage[i + 1]);
        app.logout();
        logIn("marks@example.com");
    }

    private MainActivity openTab() {
        MainActivity main = Screens.launch(MainActivity.class);
        // Waits until MainActivity has set currentFragment, since showTab dereferences it right
        // after the click.
        StandIn.waitFor(() -> main.currentFragment != null);
        showTab(main);
        return main;
    }

    private static void showTab(MainActivity main) {
        Screens.click(main, R.id.main_button_bookmarks);
        shadowOf(Looper.getMainLooper()).idle();
        // Done once the current fragment has a view and, if it is a BookmarksFragment, its loading
        // flag has cleared. A guest's LoginFragment satisfies the wait as soon as its view exists.
        StandIn.waitFor(() -> main.currentFragment.getView() != null
                && !(main.currentFragment instanceof BookmarksFragment && ((BookmarksFragment) main.currentFragment).loading));
    }

    private static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.bookmarks_gridview);
    }

    private static JSONArray marksOnStandIn() throws Exception {
        // optJSONArray gives null when no entry exists, and that is mapped to an empty array so
        // callers can call length() either way.
        JSONArray marks = StandIn.state().getJSONObject("bookmarks").optJSONArray("1001");
        return marks == null ? new JSONArray() : marks;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTabShowsTheUsersBookmarksAsAGrid() throws Exception {
        userWithBookmarks(1001, 100103, 2002, 200201);
        MainActivity main = openTab();

        // Two bookmarks in different chapters give two cells. A full grid hides the empty hint as
        // GONE but leaves the progress bar INVISIBLE.
        assertEquals(2, grid(main).getAdapter().getCount());
        assertEquals(View.GONE, main.findViewById(R.id.empty_hint).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressbar).getVisibility());
        String shown = Screens.text(main);
        // Page 100103 is expected to show as "Ch. 1, Pg. 3" after the series title, and page
        // 200201 as "Ch. 2, Pg. 1".
        assertTrue(shown, shown.contains("Blade of Dawn\nCh. 1, Pg. 3\n"));
        assertTrue(shown, shown.contains("\nCh. 2, Pg. 1\n"));
        Screens.png(main, new File("target/bookmarks-tab.png"));
    }

    @Test
    public void withNoBookmarksTheHintShowsAndBackClosesTheApp() {
        StandIn.signUp("none@example.com", "secret1");
        logIn("none@example.com");
        MainActivity main = openTab();

        // With no bookmarks the hint is visible and the grid is GONE; back on this tab then
        // finishes MainActivity.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_hint).getVisibility());
        assertEquals(View.GONE, grid(main).getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aGuestSeesTheLogInFragment() {
        MainActivity main = openTab();

        // No one is logged in, so the tab slot holds a LoginFragment showing the bookmarks
        // description.
        assertTrue(main.currentFragment instanceof LoginFragment);
        assertTrue(Screens.text(main).contains(main.getString(R.string.login_bookmarks_desc)));
    }

    @Test
    public void theButtonRemovesAndAddsBackAndARemovedOneLeavesWhenTheTabIsShownAgain() throws Exception {
        userWithBookmarks(1001, 100103);
        MainActivity main = openTab();
        BookmarksAdapter adapter = (BookmarksAdapter) grid(main).getAdapter();
        View button = grid(main).getChildAt(0).findViewById(R.id.bookmark_button);
        View icon = button.findViewById(R.id.bookmark_image);

        // The first click removes the bookmark: the icon clears, only fadeOut starts, and
        // StandIn's list empties. The second click adds page 100103 back.
        button.performClick();
        StandIn.waitFor(() -> !icon.isSelected());
        assertTrue(adapter.fadeOut.hasStarted());
        assertFalse(adapter.fadeIn.hasStarted());
        assertEquals(0, marksOnStandIn().length());

        button.performClick();
        StandIn.waitFor(icon::isSelected);
        assertTrue(adapter.fadeIn.hasStarted());
        assertEquals(100103, marksOnStandIn().getLong(0));

        button.performClick();
        StandIn.waitFor(() -> !icon.isSelected());
        // After a third removal, leaving for the manga tab and returning reloads the list, so the
        // same adapter is left with zero items and the hint shows.
        Screens.click(main, R.id.main_button_manga);
        shadowOf(Looper.getMainLooper()).idle();
        showTab(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_hint).getVisibility());
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void offlineTheButtonToastsAndChangesNothing() throws Exception {
        userWithBookmarks(1001, 100103);
        MainActivity main = openTab();
        View button = grid(main).getChildAt(0).findViewById(R.id.bookmark_button);
        // Marking the default network inactive makes the click toast the network error, keep the
        // icon selected and leave StandIn's single bookmark.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);

        button.performClick();
        StandIn.waitFor(() -> true);
        assertEquals(main.getString(R.string.error_network_unavailable), ShadowToast.getTextOfLatestToast());
        assertTrue(button.findViewById(R.id.bookmark_image).isSelected());
        assertEquals(1, marksOnStandIn().length());
    }

    @Test
    public void aRemoveTheStandInRefusesIsToldAndTheBookmarkStays() throws Exception {
        userWithBookmarks(1001, 100103);
        MainActivity main = openTab();
        View button = grid(main).getChildAt(0).findViewById(R.id.bookmark_button);
        // Resetting StandIn after the tab has loaded makes the remove fail. The test expects an
        // "Error removing bookmark" toast, the icon still selected and the app's first bookmark
        // still active.
        StandIn.reset();

        button.performClick();
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error removing bookmark", ShadowToast.getTextOfLatestToast());
        assertTrue(button.findViewById(R.id.bookmark_image).isSelected());
        assertTrue(app.getBookmarks().get(0).active);
    }

    @Test
    public void tappingACoverOpensTheReaderAtThatPage() throws Exception {
        userWithBookmarks(1001, 100103);
        MainActivity main = openTab();

        grid(main).getChildAt(0).findViewById(R.id.image_layout).performClick();
        ViewMangaActivity reader = Screens.next();
        StandIn.waitFor(() -> reader.adapter.getCount() > 0);

        // Bookmarked page 100103 opens the reader at screen 2, the zero-based index of page 3. The
        // reader shows its caption, and onPageShown has selected the bookmark icon from the app's
        // bookmarks.
        assertEquals(2, reader.pageGroup.getCurrentScreen());
        assertEquals(100103, reader.pageGroup.getCurrentPageItem().getPageId());
        assertTrue(Screens.text(reader).contains("CH.1, PAGE 3"));
        assertTrue(reader.bookmarkIcon.isSelected());
    }

    @Test
    public void aCoverInALockedChapterSendsANonPremiumUserToTheFreeTrial() throws Exception {
        userWithBookmarks(1003, 100301);
        MainActivity main = openTab();

        grid(main).getChildAt(0).findViewById(R.id.image_layout).performClick();
        // Chapter 1003 is expected to be locked, so for this logged-in user without premium,
        // openChapter starts FreeTrialActivity and finishes the reader instead of loading pages.
        ViewMangaActivity reader = Screens.next();
        StandIn.waitFor(reader::isFinishing);
        assertEquals(FreeTrialActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
