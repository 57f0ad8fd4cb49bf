/*
 * Tests the manga tab of MainActivity, reached the way a launcher start reaches it: splash,
 * onboarding if shown, then the tab. The helpers advance the paused main looper and draw frames so
 * timers and drawer slides run. Others cut the network, type search text, press back and fetch
 * list cells. The tests cover the grid and list layouts, the search filter and its back steps, and
 * opening series detail on normal and wide screens. They also cover the featured pager's timed
 * turning, the guest login overlay, and the error text when the list cannot load.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.SeriesSummary;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.LoginActivity;
import com.obvovan.main.MainActivity;
import com.obvovan.misc.SplashActivity;
import com.obvovan.onboarding.OnboardingActivity;
import com.obvovan.seriesdetail.SeriesDetailActivity;
import com.obvovan.widget.AutoNextViewPager;
import app.seriesdetail.SeriesDetailFragment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The manga tab of the main screen: series grid and list, featured pager, login overlay, title search. */
@RunWith(RobolectricTestRunner.class)
public class MangaTabFragmentTest {
    /**
     * The four titles in the order the unfiltered adapter lists them, written as List.toString
     * writes them, so it compares directly with titles().
     */
    static final String ALL = "[Blade of Dawn, Harbor Lights, Iron Courier, Quiet Orchard]";

    @Before
    public void setUp() {
        StandIn.reset();
    }

    // ---- helpers shared by the browse tests ----

    static MangaApplication app() {
        return (MangaApplication) RuntimeEnvironment.getApplication();
    }

    public static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs what falls due; the pager and
        // overlay timers are driven this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Two drawn frames a second apart, which let a drawer finish sliding. */
    public static void frames(Activity activity) {
        // Each of the two passes advances one second and then draws the decor view into a
        // throwaway bitmap of its size; the drawing is what moves a drawer's slide along.
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 2; i++) {
            idle(1000);
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** The app from its launcher: splash, onboarding (first start) accepted, then the main screen's manga tab. */
    public static MainActivity startApp() {
        SplashActivity splash = Screens.launch(SplashActivity.class);
        // launchIntent is set once the splash has chosen where to go; the 2000 ms idle then lets
        // its delay run out before Screens.next picks up the started screen.
        StandIn.waitFor(() -> splash.launchIntent != null);
        idle(2000);
        Activity next = Screens.next();
        // Onboarding is shown only on a first start; accepting its terms leads on to the main
        // screen.
        if (next instanceof OnboardingActivity) {
            Screens.click(next, R.id.acknowledge_terms);
            next = Screens.next();
        }
        MainActivity main = (MainActivity) next;
        waitForTab(main);
        return main;
    }

    static void waitForTab(MainActivity main) {
        // Ready once mangaFragment exists and its progress bar is hidden, whether the load
        // succeeded or not; the 10 ms idle lets posted layout run.
        StandIn.waitFor(() -> main.mangaFragment != null && main.mangaFragment.progressBar.getVisibility() != View.VISIBLE);
        idle(10);
    }

    /** Makes every call to the web API fail as with no connection. */
    public static void cutNetwork() {
        MangaApplication app = app();
        // Replaces app.api with a client whose OkHttp interceptor throws IOException on every
        // request, reusing the current client's environment prefs.
        app.api = new app.api.ApiClient(app, app.getApi().getEnvironmentPrefs(), new OkHttpClient.Builder()
                .addInterceptor(chain -> { throw new IOException("no connection"); }).build());
    }

    public static String titles(List<SeriesSummary> list) {
        List<String> names = new ArrayList<>();
        // Uses each series' localeName, so a one-match search reads "[Quiet Orchard]".
        for (SeriesSummary s : list) names.add(s.localeName);
        return names.toString();
    }

    public static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.search_edittext)).setText(text);
        // The short idle lets the filter the text change triggers run before the adapter is read.
        idle(10);
    }

    public static void pressBack(Activity activity) {
        // Dispatches both down and up, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(10);
    }

    public static Intent nextIntent() {
        // Returns null when nothing was started, which the wide-screen test relies on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The cell at an adapter position (header rows count), scrolled into view. */
    public static View cell(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.manga_scroll);
        // Scrolls first and idles so the layout manager has a view for the position; positions 0
        // and 1 are header rows, so position 3 is the second series, Harbor Lights, id 102.
        list.scrollToPosition(position);
        idle(10);
        return list.getLayoutManager().findViewByPosition(position);
    }

    static int page(MangaTabFragment tab) {
        // The raw pager index, which keeps counting up as the pager turns, so tests compare start
        // + 1, + 2 and + 3.
        return tab.adapter.getFeaturedHolder().pager.getCurrentItem();
    }

    // ---- jobs ----

    @Test
    public void theTabShowsTheSeriesAsAGridOrAsAList() {
        MainActivity main = startApp();
        MangaTabFragment tab = main.mangaFragment;
        RecyclerView list = main.findViewById(R.id.manga_scroll);
        assertEquals(ALL, titles(tab.adapter.getItems()));
        assertTrue(Screens.text(main).startsWith("Filter\nSearch\nMANGA\nBlade of Dawn\n"));
        // The tab opens as a grid; the check at position 2 is the first series cell.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(cell(main, 2).findViewById(R.id.grid_view).isShown());

        Screens.click(main, R.id.button_list);
        // GridLayoutManager extends LinearLayoutManager, so list mode is checked by also ruling
        // out the grid subclass.
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager && !(list.getLayoutManager() instanceof GridLayoutManager));
        assertTrue(cell(main, 2).findViewById(R.id.list_view).isShown());
        assertFalse(cell(main, 2).findViewById(R.id.grid_view).isShown());

        // The grid button sits in the header row at position 1.
        cell(main, 1).findViewById(R.id.button_grid).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(cell(main, 3).findViewById(R.id.grid_view).isShown());
    }

    @Test
    public void theTitleSearchFiltersAndBackStepsOutOfIt() {
        MainActivity main = startApp();
        MangaTabFragment tab = main.mangaFragment;
        Screens.click(main, R.id.manga_search_toggle);
        assertTrue(main.findViewById(R.id.search_edittext).isShown());
        // "a" matches three titles; Iron Courier has no "a" and drops out.
        type(main, "a");
        assertEquals("[Blade of Dawn, Harbor Lights, Quiet Orchard]", titles(tab.adapter.getItems()));
        type(main, "zzz");
        assertEquals("[]", titles(tab.adapter.getItems()));

        // The first back clears the text and restores all four but keeps search open; the second
        // closes search; only the third finishes the activity.
        pressBack(main);
        assertEquals("", ((EditText) main.findViewById(R.id.search_edittext)).getText().toString());
        assertEquals(ALL, titles(tab.adapter.getItems()));
        assertTrue(main.findViewById(R.id.search_edittext).isShown());
        pressBack(main);
        assertFalse(main.findViewById(R.id.search_edittext).isShown());
        assertTrue(main.findViewById(R.id.titleText).isShown());
        assertFalse(main.isFinishing());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingACellOrAFeaturedPageOpensTheSeriesDetail() {
        MainActivity main = startApp();
        cell(main, 3).findViewById(R.id.grid_view).performClick();
        Intent detail = nextIntent();
        assertEquals(SeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Cell 3 is Harbor Lights, so the extra is 102.
        assertEquals(102, detail.getLongExtra("series_id", -1));

        // The current featured page's tag is its series, which must match the extra of the detail
        // it opens.
        View page = featuredPage(main.mangaFragment);
        page.performClick();
        detail = nextIntent();
        assertEquals(SeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((SeriesSummary) page.getTag()).seriesId, detail.getLongExtra("series_id", -1));
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void onAWideScreenACellOpensTheDetailDrawerButAFeaturedPageTheDetailScreen() {
        MainActivity main = startApp();
        cell(main, 4).findViewById(R.id.grid_view).performClick();
        frames(main);
        SeriesDetailFragment shown = (SeriesDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.drawer_series_detail);
        assertEquals(103, shown.getArguments().getLong("series_id"));
        assertTrue(main.isDetailOpen());
        assertEquals(null, nextIntent());

        View page = featuredPage(main.mangaFragment);
        page.performClick();
        assertEquals(((SeriesSummary) page.getTag()).seriesId, nextIntent().getLongExtra("series_id", -1));
    }

    // ---- rules ----

    @Test
    public void theFeaturedPagerTurnsWhileShownAndStopsWhilePausedOrSearching() {
        // Built through a controller so the activity can be paused and resumed while the pager is
        // watched.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity main = controller.get();
        waitForTab(main);
        MangaTabFragment tab = main.mangaFragment;
        int start = page(tab);
        idle(4000);
        // 4000 ms of looper time turns the pager one page while it is shown.
        assertEquals(start + 1, page(tab));

        controller.pause();
        // While paused, 9000 ms pass without a turn.
        idle(9000);
        assertEquals(start + 1, page(tab));
        controller.resume();
        idle(4000);
        assertEquals(start + 2, page(tab));

        // Opening search hides the pager and stops its turning; closing search brings both back.
        Screens.click(main, R.id.manga_search_toggle);
        assertFalse(tab.adapter.getFeaturedHolder().pager.isShown());
        idle(9000);
        assertEquals(start + 2, page(tab));
        Screens.click(main, R.id.manga_search_toggle);
        assertTrue(tab.adapter.getFeaturedHolder().pager.isShown());
        idle(4000);
        assertEquals(start + 3, page(tab));
    }

    @Test
    public void theTabSelectedAgainRebindsItsFeaturedPagerWhichTurnsAgain() {
        MainActivity main = startApp();
        // The old adapter is kept so the wait can tell when reselecting the tab has built a new
        // one.
        SeriesGridAdapter before = main.mangaFragment.adapter;
        int start = page(main.mangaFragment);
        idle(4000);
        Screens.click(main, R.id.main_button_favorites);
        idle(10);
        Screens.click(main, R.id.main_button_manga);
        StandIn.waitFor(() -> main.mangaFragment.adapter != before);
        idle(10);
        // The rebuilt pager is back at the starting index, and it turns again after another 4000
        // ms.
        assertEquals(start, page(main.mangaFragment));
        assertTrue(main.mangaFragment.adapter.getFeaturedHolder().pager.isShown());
        idle(4000);
        assertEquals(start + 1, page(main.mangaFragment));
    }

    @Test
    public void afterASwipeOrACancelledTouchThePagerWaitsTheLongerDelayBeforeTurningOn() {
        MainActivity main = startApp();
        AutoNextViewPager pager = main.mangaFragment.adapter.getFeaturedHolder().pager;
        int start = pager.getCurrentItem();
        long t = SystemClock.uptimeMillis();
        // A drag from x 250 to 50 in 20 px steps, 10 ms apart, is a leftward swipe that moves to
        // the next page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
        for (int x = 230; x >= 50; x -= 20) {
            idle(10);
            pager.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 50, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
        idle(1000);
        int swiped = pager.getCurrentItem();
        assertEquals(start + 1, swiped);
        // Counting from the release, 1000 + 6900 = 7900 ms pass with no turn, and the turn comes
        // within 200 ms more, so the wait after a swipe is longer than the usual 4000 ms.
        idle(6900);
        assertEquals(swiped, pager.getCurrentItem());
        idle(200);
        assertEquals(swiped + 1, pager.getCurrentItem());

        // a touch the list takes over, as for a vertical scroll, ends in a cancel
        t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 250, 50, 0));
        // A cancelled touch sets the same longer wait: no turn at 7900 ms, a turn by 8100 ms.
        idle(7900);
        assertEquals(swiped + 1, pager.getCurrentItem());
        idle(200);
        assertEquals(swiped + 2, pager.getCurrentItem());
    }

    @Test
    public void searchIgnoresCaseTheClearButtonRestoresAllAndTheToggleCloses() {
        MainActivity main = startApp();
        MangaTabFragment tab = main.mangaFragment;
        Screens.click(main, R.id.manga_search_toggle);
        RecyclerView list = main.findViewById(R.id.manga_scroll);
        // Opening search leaves the grid layout for a plain list.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        // Matching ignores case, so "ORCHARD" finds Quiet Orchard.
        type(main, "ORCHARD");
        assertEquals("[Quiet Orchard]", titles(tab.adapter.getItems()));
        assertTrue(main.findViewById(R.id.search_close_button).isShown());

        // The close button clears the query and hides itself but leaves the search field open.
        Screens.click(main, R.id.search_close_button);
        assertEquals(ALL, titles(tab.adapter.getItems()));
        assertFalse(main.findViewById(R.id.search_close_button).isShown());
        assertTrue(main.findViewById(R.id.search_edittext).isShown());

        // Closing search with the toggle leaves nothing for back to undo, so one back finishes the
        // activity.
        Screens.click(main, R.id.manga_search_toggle);
        assertFalse(main.findViewById(R.id.search_edittext).isShown());
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aGuestSeesTheLoginOverlayWhoseButtonOpensLogInAndWhichHidesByItself() {
        MainActivity main = startApp();
        View overlay = main.findViewById(R.id.manga_overlay);
        assertTrue(overlay.isShown());
        // The overlay's button starts LoginActivity, and the overlay is gone after 5000 ms even
        // though it was never closed.
        Screens.click(main, R.id.manga_login);
        Intent login = nextIntent();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        idle(5000);
        assertFalse(overlay.isShown());
    }

    @Test
    public void theOverlaysCloseButtonHidesIt() {
        MainActivity main = startApp();
        Screens.click(main, R.id.manga_overlay_close);
        assertFalse(main.findViewById(R.id.manga_overlay).isShown());
    }

    @Test
    public void aLoggedInUserNeverSeesTheLoginOverlay() throws Exception {
        StandIn.signUp("reader@example.com", "secret1");
        // Signed in before launch, so the overlay should not appear at any point.
        app().signIn("reader@example.com", "secret1");
        MainActivity main = startApp();
        assertFalse(main.findViewById(R.id.manga_overlay).isShown());
        assertEquals(ALL, titles(main.mangaFragment.adapter.getItems()));
    }

    @Test
    public void aListThatCannotLoadShowsTheErrorText() {
        // The network is cut before launch, so the series load fails, no adapter is created and
        // the error text shows.
        cutNetwork();
        MainActivity main = startApp();
        assertTrue(main.findViewById(R.id.error_textview).isShown());
        assertEquals(null, main.mangaFragment.adapter);
        assertTrue(Screens.text(main).contains("Could not load the series."));
    }

    /** The featured page the pager shows now; its tag is its series. */
    static View featuredPage(MangaTabFragment tab) {
        AutoNextViewPager pager = tab.adapter.getFeaturedHolder().pager;
        List<SeriesSummary> featured = app().getFeaturedSeries();
        // The pager index modulo the featured count picks the series; with three featured series,
        // index 4 shows featured.get(1). Children are matched by identity, so each page's tag must
        // be the very object from getFeaturedSeries.
        SeriesSummary current = featured.get(pager.getCurrentItem() % featured.size());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag() == current) return pager.getChildAt(i);
        }
        // No child holds the current series, so the pager has not laid out the page it reports.
        throw new AssertionError("no current page");
    }
}
