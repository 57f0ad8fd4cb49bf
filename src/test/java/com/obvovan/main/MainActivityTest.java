/*
 * Robolectric tests for MainActivity, opened with the same intent the splash and onboarding send.
 * The tab helper clicks a tab button, idles the main looper, and checks that only that tab is
 * selected, coloured and fully opaque. The tests cover the tabs for logged-out and logged-in
 * users, the offline toast, Back handed to the current tab, and the tab kept across recreation. On
 * screens at least 800 dp wide, the settle helper draws frames until the series detail drawer
 * reaches the expected state.
 */
package com.obvovan.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.Fragment;

import app.seriesdetail.SeriesDetailFragment;
import app.ui.BookmarksFragment;
import app.ui.FavoritesFragment;
import app.ui.LoginFragment;
import app.ui.MangaTabFragment;
import app.ui.SettingsFragment;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The main screen: its four tabs, Back, and on wide screens the series detail drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The four tab buttons. The tab helper walks them to check that exactly the pressed one is
     * highlighted.
     */
    private static final int[] TABS = {R.id.main_button_manga, R.id.main_button_favorites,
            R.id.main_button_bookmarks, R.id.main_button_settings};
    private MangaApplication app;

    @Before
    public void setUp() {
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    /** MainActivity with the intent the splash and onboarding send, once its first tab is shown. */
    private MainActivity open(Intent intent) {
        MainActivity main = Screens.start(intent);
        // The activity counts as ready once its first tab fragment exists and is resumed.
        StandIn.waitFor(() -> main.currentFragment != null && main.currentFragment.isResumed());
        return main;
    }

    private MainActivity open() {
        return open(new Intent(app, MainActivity.class));
    }

    private Fragment tab(MainActivity main, int button) {
        Screens.click(main, button);
        // Idling runs the pending fragment transaction, so the container holds the new tab before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        assertTrue(shown.isResumed());
        for (int id : TABS) {
            View tab = main.findViewById(id);
            assertEquals(id == button, tab.isSelected());
            // The selected tab has the main_tab_selected_bg background and the others black. The
            // view held in each tab's tag is at alpha 1 when selected and 0.45 otherwise.
            assertEquals(main.getResources().getColor(id == button ? R.color.main_tab_selected_bg : R.color.black),
                    ((ColorDrawable) tab.getBackground()).getColor());
            assertEquals(id == button ? 1f : 0.45f, ((View) tab.getTag()).getAlpha(), 0f);
        }
        return shown;
    }

    private void logIn() {
        StandIn.signUp("main@example.com", "secret1");
        // The log-in happens before the activity opens, so the tabs are built for a logged-in
        // user.
        StandIn.logIn(app, "main@example.com", "secret1");
    }

    @Test
    public void theFourTabsSwitchHighlightingTheSelectedOneAndDimmingTheOthers() {
        MainActivity main = open();
        assertTrue(main.currentFragment instanceof MangaTabFragment);
        StandIn.waitFor(() -> Screens.text(main).contains("Blade of Dawn"));

        // When logged out, the favourites and bookmarks tabs each show a LoginFragment titled for
        // that tab.
        LoginFragment favorites = (LoginFragment) tab(main, R.id.main_button_favorites);
        assertEquals("Favorites", favorites.getTitle());
        assertTrue(Screens.text(main).contains("Log in to see your favorites."));
        LoginFragment bookmarks = (LoginFragment) tab(main, R.id.main_button_bookmarks);
        assertEquals("Bookmarks", bookmarks.getTitle());
        assertTrue(tab(main, R.id.main_button_settings) instanceof SettingsFragment);
        // Going back to the manga tab shows the same fragment instance, not a new one.
        assertSame(main.mangaFragment, tab(main, R.id.main_button_manga));
        assertNull(ShadowToast.getLatestToast()); // online: no warning
    }

    @Test
    public void withoutNetworkATabStillSwitchesAndAToastSaysSo() {
        MainActivity main = open();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network type stays listed but is marked disconnected.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) { // all there, none connected
            shadowOf(connectivity).setNetworkInfo(network.getType(), ShadowNetworkInfo.newInstance(
                    DetailedState.DISCONNECTED, network.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
        }

        // Offline, the tab still switches, and a centred toast reports that the network is not
        // available.
        assertTrue(tab(main, R.id.main_button_settings) instanceof SettingsFragment);
        assertEquals("Network not available", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void aLoggedInUserGetsTheFavouritesAndBookmarksLists() {
        logIn();
        MainActivity main = open();
        assertTrue(tab(main, R.id.main_button_favorites) instanceof FavoritesFragment);
        assertTrue(tab(main, R.id.main_button_bookmarks) instanceof BookmarksFragment);
    }

    @Test
    public void backGoesToTheSelectedTabsHandler() {
        MainActivity main = open();
        MangaTabFragment manga = main.mangaFragment;
        StandIn.waitFor(() -> manga.adapter != null);
        manga.searchToggleButton.performClick();
        assertTrue(manga.searchToggleButton.isSelected());

        // Back goes first to the current tab, which closes its search; only the next Back finishes
        // the activity.
        main.onBackPressed(); // the manga tab closes its search
        assertFalse(manga.searchToggleButton.isSelected());
        assertFalse(main.isFinishing());
        main.onBackPressed(); // and then leaves
        assertTrue(main.isFinishing());
    }

    @Test
    public void theSelectedTabIsKeptWhenTheScreenIsRecreated() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        StandIn.waitFor(() -> controller.get().currentFragment != null);
        Screens.click(controller.get(), R.id.main_button_bookmarks);

        // After recreation, the bookmarks tab is still selected, and the fragment in the container
        // is the activity's own bookmarksLogin.
        MainActivity again = controller.recreate().get();
        StandIn.waitFor(() -> again.currentFragment != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.currentFragment instanceof LoginFragment);
        assertSame(again.bookmarksLogin, again.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
        assertTrue(again.findViewById(R.id.main_button_bookmarks).isSelected());
        assertFalse(again.findViewById(R.id.main_button_manga).isSelected());
    }

    // ---- wide screens (layout-w720dp): the series detail drawer

    /** The drawer settles its slide only while drawn: run the frames until the condition holds. */
    private static void settle(MainActivity main, BooleanSupplier done) {
        // The loop runs at most 200 steps of 16 ms, about 3.2 s of looper time. computeScroll is
        // called on each step because the drawer moves only as it is drawn.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            main.drawerLayout.computeScroll();
        }
        assertTrue(done.getAsBoolean());
    }

    private static long detailSeries(MainActivity main) {
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.drawer_series_detail);
        // The detail fragment's series comes from its "series_id" argument.
        return ((SeriesDetailFragment) detail).getArguments().getLong("series_id");
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void onAWideScreenTheDetailDrawerHoldsTheFirstSeries() {
        MainActivity main = open();
        assertTrue(main.tablet);
        assertEquals(101, detailSeries(main));
        // The drawer holds the first series, 101, from the start, but it opens only when asked.
        assertFalse(main.isDetailOpen());

        main.openDrawer(); // what a series card asks for
        settle(main, main::isDetailOpen);
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void aSeriesIdExtraOpensTheDrawerWithThatSeriesAndBackClosesIt() {
        // The extra is a long. With it the drawer shows series 103 and opens without a request.
        MainActivity main = open(new Intent(app, MainActivity.class).putExtra("series_id", 103L));
        assertEquals(103, detailSeries(main));
        settle(main, main::isDetailOpen);

        // Back closes the open drawer first and keeps the activity with the manga tab shown.
        main.onBackPressed();
        settle(main, () -> !main.isDetailOpen());
        assertFalse(main.isFinishing());
        assertTrue(main.currentFragment instanceof MangaTabFragment);
    }
}
