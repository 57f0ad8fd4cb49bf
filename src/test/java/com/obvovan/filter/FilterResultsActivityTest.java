/*
 * Robolectric tests for FilterResultsActivity, started with the same slug and title extras that
 * the filter list sends. open waits until the progress bar is hidden, meaning the first load has
 * ended. The tests then check the grid and list switch, search inside the results and its Back
 * steps, the empty and error states, and the wide-screen detail drawer. They also check that a
 * drawer screen moves to one pane when recreated narrower, and that the series are requested once.
 * App-level helpers such as cell, type and cutNetwork come from MangaTabFragmentTest.
 */
package com.obvovan.filter;

import static app.ui.MangaTabFragmentTest.cell;
import static app.ui.MangaTabFragmentTest.cutNetwork;
import static app.ui.MangaTabFragmentTest.frames;
import static app.ui.MangaTabFragmentTest.pressBack;
import static app.ui.MangaTabFragmentTest.titles;
import static app.ui.MangaTabFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.filter.FilterResultsFragment;
import app.seriesdetail.SeriesDetailFragment;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The series of one filter, opened as the filter list opens it. */
@RunWith(RobolectricTestRunner.class)
public class FilterResultsActivityTest {
    @Before
    public void setUp() {
        StandIn.reset();
    }

    /** Started with the intent FilterFragment sends for a leaf, once its first load has ended. */
    static FilterResultsActivity open(String slug, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterResultsActivity.class);
        intent.putExtra("filter_slug", slug);
        intent.putExtra("filter_title", title);
        FilterResultsActivity results = Screens.start(intent);
        // The loading is judged done once the progress bar is no longer visible, whether it loaded
        // results or failed.
        StandIn.waitFor(() -> results.findViewById(R.id.filter_progressbar).getVisibility() != View.VISIBLE);
        return results;
    }

    static FilterResultsFragment fragment(FilterResultsActivity results, int container) {
        return (FilterResultsFragment) results.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void theResultsTurnToAListAndASearchWithinThemStepsBackOut() {
        FilterResultsActivity results = open("slice-of-life", "Slice of Life");
        FilterResultsFragment shown = fragment(results, R.id.fragmentactivity_frame);
        assertEquals("[Quiet Orchard, Harbor Lights]", titles(shown.adapter.getItems()));
        RecyclerView list = results.findViewById(R.id.manga_scroll);
        // The results start as a grid. The list button swaps in a non-grid layout manager, and
        // cells then show their list view.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        Screens.click(results, R.id.button_list);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(cell(results, 1).findViewById(R.id.list_view).isShown());

        Screens.click(results, R.id.manga_search_toggle);
        // Typing "HARBOR" still matches "Harbor Lights", so the search ignores case.
        type(results, "HARBOR");
        assertEquals("[Harbor Lights]", titles(shown.adapter.getItems()));
        // Back takes three steps here. The first clears the query but leaves the search field
        // open, the second closes the field, and the third finishes the activity.
        pressBack(results);
        assertEquals("[Quiet Orchard, Harbor Lights]", titles(shown.adapter.getItems()));
        assertTrue(results.findViewById(R.id.search_edittext).isShown());
        pressBack(results);
        assertFalse(results.findViewById(R.id.search_edittext).isShown());
        assertFalse(results.isFinishing());
        pressBack(results);
        assertTrue(results.isFinishing());
    }

    @Test
    public void aFilterWithNoSeriesShowsTheEmptyHintAndNoSearch() {
        FilterResultsActivity results = open("mystery", "Mystery");
        // With no series, the screen shows only the header and the empty hint, and the search
        // toggle is hidden.
        assertEquals("RESULTS\nNo series match this filter.\n", Screens.text(results));
        assertFalse(results.findViewById(R.id.manga_search_toggle).isShown());
    }

    @Test
    public void resultsThatCannotLoadShowTheErrorText() {
        // With the network cut before the start, the load fails. The error text shows and no
        // adapter is ever set.
        cutNetwork();
        FilterResultsActivity results = open("action", "Action");
        assertTrue(results.findViewById(R.id.error_textview).isShown());
        assertEquals(null, fragment(results, R.id.fragmentactivity_frame).adapter);
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void onAWideScreenTheFirstResultFillsTheDetailDrawerATapOpensItAndBackClosesIt() {
        FilterResultsActivity results = open("action", "Action");
        StandIn.waitFor(() -> results.getSupportFragmentManager().findFragmentById(R.id.drawer_series_detail) != null);
        SeriesDetailFragment detail = (SeriesDetailFragment) results.getSupportFragmentManager().findFragmentById(R.id.drawer_series_detail);
        // On a wide screen, the drawer is filled with the first result, series 101, but it stays
        // closed.
        assertEquals(101, detail.getArguments().getLong("series_id"));
        frames(results);
        assertFalse(results.drawerLayout.isDrawerOpen(results.detailView));

        // Tapping cell 2 puts series 103 in the drawer and opens it. Back then closes the drawer
        // before a second Back finishes the activity.
        cell(results, 2).findViewById(R.id.grid_view).performClick();
        frames(results);
        detail = (SeriesDetailFragment) results.getSupportFragmentManager().findFragmentById(R.id.drawer_series_detail);
        assertEquals(103, detail.getArguments().getLong("series_id"));
        assertTrue(results.drawerLayout.isDrawerOpen(results.detailView));
        pressBack(results);
        frames(results);
        assertFalse(results.drawerLayout.isDrawerOpen(results.detailView));
        assertFalse(results.isFinishing());
        pressBack(results);
        assertTrue(results.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void narrowedWhileOpenTheResultsMoveToTheSinglePaneAndBackLeaves() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilterResultsActivity.class)
                .putExtra("filter_slug", "slice-of-life").putExtra("filter_title", "Slice of Life");
        // An ActivityController is used so that the same activity can be recreated after the
        // screen qualifiers change.
        ActivityController<FilterResultsActivity> controller = Robolectric.buildActivity(FilterResultsActivity.class, intent).setup();
        StandIn.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.drawer_series_detail) != null);
        // turned to portrait: the width falls under 700 dp
        RuntimeEnvironment.setQualifiers("w320dp-h470dp");
        controller.recreate();
        FilterResultsActivity results = controller.get();
        // After recreation at 320 dp wide, the activity is no longer in drawer mode. The results
        // show in the single pane and one Back finishes.
        assertFalse(results.tablet);
        frames(results);
        assertTrue(Screens.text(results).contains("Quiet Orchard\nHarbor Lights"));
        pressBack(results);
        assertTrue(results.isFinishing());
    }

    @Test
    public void theResultsAreRequestedOnce() {
        MangaApplication app = (MangaApplication) RuntimeEnvironment.getApplication();
        AtomicInteger requests = new AtomicInteger();
        // The application's API client is replaced before the activity starts. Its OkHttp
        // interceptor counts each request that the results screen makes.
        app.api = new app.api.ApiClient(app, app.getApi().getEnvironmentPrefs(), new OkHttpClient.Builder().addInterceptor(chain -> {
            // Only form posts whose path ends in /list_series are counted, and within them each
            // field named "filter" adds one.
            if (chain.request().body() instanceof FormBody && chain.request().url().encodedPath().endsWith("/list_series")) {
                FormBody form = (FormBody) chain.request().body();
                for (int i = 0; i < form.size(); i++) if (form.name(i).equals("filter")) requests.incrementAndGet();
            }
            return chain.proceed(chain.request());
        }).build());
        FilterResultsActivity results = open("action", "Action");
        // The wait condition is only the clock, so waitFor runs for two seconds. That gives any
        // repeated load time to reach the interceptor.
        long end = System.currentTimeMillis() + 2000;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, requests.get());
        assertEquals("[Blade of Dawn, Iron Courier]", titles(fragment(results, R.id.fragmentactivity_frame).adapter.getItems()));
    }
}
