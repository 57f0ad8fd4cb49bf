/*
 * Tests the Favorites tab of MainActivity end to end. An account and its favourites are created
 * through StandIn.call under a separate device, then the app logs in. Each test opens the tab and
 * checks the grid, the row hearts and navigation. Favourite changes are checked both in the app
 * (isFavorite) and in StandIn's favorites map. The main field is set by openTab or by a test
 * before grid, heart or tab are used.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;
import com.obvovan.seriesdetail.SeriesDetailActivity;

import java.io.File;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The Favorites tab of the main screen (app.ui.FavoritesFragment with MangaAdapter) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesFragmentTest {
    /**
     * The running application, used for login, logout and reading its favourites.
     */
    private MangaApplication app;
    /**
     * The main screen under test; grid, heart and tab all read it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        StandIn.reset();
        // Robolectric's application instance is the app's MangaApplication, so the cast holds.
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    /** A user whose favourites were set on another device, then logged in on this one through the app. */
    private void logInWithFavourites(String... seriesIds) throws Exception {
        // Signs up, starts a session and sets favourites under device "other", so this device
        // holds none of that state and the app must fetch the favourites itself after
        // StandIn.logIn.
        String auth = new JSONObject(StandIn.call("cr_signup", "device_id", "other", "email", "fan@example.com",
                "password", "pw1")).getJSONObject("data").getString("auth");
        String session = new JSONObject(StandIn.call("cr_start_session", "device_id", "other", "auth", auth))
                .getJSONObject("data").getString("croll_manga_sess_id");
        // With no ids the account has no favourites, which the empty-state tests use.
        for (String id : seriesIds) {
            StandIn.call("favorite", "device_id", "other", "croll_manga_sess_id", session, "method", "set", "series_id", id);
        }
        StandIn.logIn(app, "fan@example.com", "pw1");
    }

    /** Starts the main screen and opens its Favorites tab; waits until the tab has loaded. */
    private void openTab() {
        main = Screens.launch(MainActivity.class);
        // currentFragment is set once the default tab is shown; tapping a tab before that could
        // race the first fragment.
        StandIn.waitFor(() -> main.currentFragment != null);
        tab(R.id.main_button_favorites);
    }

    /** Taps a tab button; waits until the tab's fragment is shown and, for Favorites, has loaded. */
    private void tab(int button) {
        Screens.click(main, button);
        // The loading check applies only to FavoritesFragment; any other tab counts as ready once
        // its view is shown.
        StandIn.waitFor(() -> main.currentFragment.getView() != null && main.currentFragment.getView().isShown()
                && !(main.currentFragment instanceof FavoritesFragment && ((FavoritesFragment) main.currentFragment).loading));
    }

    private GridView grid() {
        return main.findViewById(R.id.favorites_gridview);
    }

    private View heart() {
        // The heart image in the first grid cell; its selected state shows whether that series is
        // a favourite.
        return grid().getChildAt(0).findViewById(R.id.favorites_image_L);
    }

    private String favouritesOnTheWebApi() throws Exception {
        // Reads StandIn's favorites map, keyed by the session user id as a string, and returns the
        // array text, for example "[102]" or "[]".
        return StandIn.state().getJSONObject("favorites").getJSONArray(String.valueOf(app.getSessionUserId())).toString();
    }

    @Test
    public void showsTheUsersFavourites() throws Exception {
        logInWithFavourites("102");
        openTab();
        // Screens.text gives the visible texts one per line: the title, the single favourite, then
        // the four tab labels.
        assertEquals("FAVORITES\nHarbor Lights\nManga\nFavorites\nBookmarks\nSettings\n", Screens.text(main));
        assertTrue(heart().isSelected());
        Screens.png(main, new File("target/favorites.png"));
    }

    @Test
    public void aUserWithoutFavouritesSeesTheHintAndAGuestTheLogIn() throws Exception {
        logInWithFavourites();
        openTab();
        assertTrue(Screens.text(main).contains("You have no favorites yet. Tap the heart on a series to add it."));
        // With no favourites the grid is gone and the hint text shows instead.
        assertEquals(View.GONE, grid().getVisibility());

        // After logout, opening the same tab shows LoginFragment with its prompt in place of the
        // list.
        app.logout();
        openTab();
        assertTrue(main.currentFragment instanceof LoginFragment);
        assertTrue(Screens.text(main).contains("Log in to see your favorites."));
    }

    @Test
    public void tappingTheTitleScrollsBackToTheTop() throws Exception {
        // Four favourites give the grid enough rows to scroll.
        logInWithFavourites("101", "102", "103", "104");
        openTab();
        // Selecting item 3 moves the first visible position off 0; the title tap must bring it
        // back to 0.
        grid().setSelection(3);
        StandIn.waitFor(() -> grid().getFirstVisiblePosition() > 0);
        Screens.click(main, R.id.titleText);
        StandIn.waitFor(() -> grid().getFirstVisiblePosition() == 0);
    }

    @Test
    public void theHeartOnARowRemovesAndAddsTheSeriesAndTheTabKeepsInStep() throws Exception {
        logInWithFavourites("102");
        openTab();
        // The first tap removes 102 both from StandIn's list and from the app's own favourites,
        // yet the row stays in the grid so it can be tapped again.
        grid().getChildAt(0).findViewById(R.id.favorites_button_L).performClick();
        StandIn.waitFor(() -> !heart().isSelected());
        assertEquals("[]", favouritesOnTheWebApi());
        assertFalse(app.isFavorite(app.findSeries(102)));

        // The second tap adds 102 back, so the list reads "[102]" again.
        grid().getChildAt(0).findViewById(R.id.favorites_button_L).performClick();
        StandIn.waitFor(() -> heart().isSelected());
        assertEquals("[102]", favouritesOnTheWebApi());

        // After a third removal, switching to the Manga tab and back reloads Favorites, which now
        // shows the empty hint.
        grid().getChildAt(0).findViewById(R.id.favorites_button_L).performClick();
        StandIn.waitFor(() -> !heart().isSelected());
        tab(R.id.main_button_manga);
        tab(R.id.main_button_favorites);
        assertTrue(main.findViewById(R.id.empty_hint).isShown());
    }

    @Test
    public void aRowHeartTapOfflineChangesNothing() throws Exception {
        logInWithFavourites("102");
        openTab();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks every network the manager reports as disconnected, so any connectivity check the
        // app makes fails.
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
        grid().getChildAt(0).findViewById(R.id.favorites_button_L).performClick();
        assertEquals("Network is not available.", ShadowToast.getTextOfLatestToast());
        // The heart stays selected and StandIn's list is unchanged, so an offline tap is refused
        // before anything changes.
        assertTrue(heart().isSelected());
        assertEquals("[102]", favouritesOnTheWebApi());
    }

    @Test
    public void tappingARowOpensTheSeriesDetail() throws Exception {
        logInWithFavourites("102");
        openTab();
        // On a normal-width screen the row's frame starts SeriesDetailActivity with the series id
        // as an extra.
        grid().getChildAt(0).findViewById(R.id.news_frame_L).performClick();
        // Robolectric records the started intent without running it; Screens.start then runs it so
        // the detail screen's title can be checked.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(102L, intent.getLongExtra("series_id", 0));

        SeriesDetailActivity detail = Screens.start(intent);
        StandIn.waitFor(() -> Screens.text(detail).startsWith("HARBOR LIGHTS\n"));
    }

    @Test
    @Config(qualifiers = "w720dp-h1024dp")
    public void onAWideScreenARowOpensTheDetailInTheDrawer() throws Exception {
        logInWithFavourites("102");
        openTab();
        grid().getChildAt(0).findViewById(R.id.news_frame_L).performClick();
        // Waits until the drawer's fragment has a view whose title reads HARBOR LIGHTS, meaning
        // the detail for 102 has loaded.
        StandIn.waitFor(() -> {
            Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.drawer_series_detail);
            return detail.getView() != null && "HARBOR LIGHTS".equals(((TextView) detail.getView().findViewById(R.id.titleText)).getText().toString());
        });
        StandIn.waitFor(() -> {
            // Each pass advances the main looper by 50 ms and draws, repeating until isDetailOpen
            // reports the drawer fully open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Screens.png(main, new File("target/favorites-wide.png")); // drawing runs the drawer's slide
            return main.isDetailOpen();
        });
    }

    @Test
    public void backLeavesTheApp() throws Exception {
        logInWithFavourites("102");
        openTab();
        // Back on the Favorites tab finishes MainActivity instead of switching tabs.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aFavouriteAddedWhileTheEmptyTabWasAwayShowsWhenItResumes() throws Exception {
        logInWithFavourites();
        // Built through a controller so the main screen can be paused and resumed around another
        // screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        StandIn.waitFor(() -> main.currentFragment != null);
        tab(R.id.main_button_favorites);
        assertTrue(main.findViewById(R.id.empty_hint).isShown());

        // While the empty tab is paused, the detail screen for 102 adds it as a favourite.
        controller.pause();
        SeriesDetailActivity detail = Screens.start(new Intent(app, SeriesDetailActivity.class).putExtra("series_id", 102L));
        StandIn.waitFor(() -> detail.findViewById(R.id.favorites_button).isShown());
        Screens.click(detail, R.id.favorites_button);
        StandIn.waitFor(() -> app.isFavorite(app.findSeries(102)));
        // On resume the tab must pick up the new favourite without being reselected.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FAVORITES\nHarbor Lights\nManga\nFavorites\nBookmarks\nSettings\n", Screens.text(main));
    }
}
