/*
 * Robolectric tests for the filter list opened from the manga tab's filter button. The helpers
 * shownList, names and tap read and drive whichever filter level is on top in a container. On a
 * normal screen, a tap on a parent row pushes its children and a tap on a leaf starts
 * FilterResultsActivity. On a screen at least 800 dp wide, the levels show in MainActivity's
 * detail drawer instead. App start, idling and intent capture come from the helpers in
 * MangaTabFragmentTest.
 */
package com.obvovan.filter;

import static app.ui.MangaTabFragmentTest.frames;
import static app.ui.MangaTabFragmentTest.idle;
import static app.ui.MangaTabFragmentTest.nextIntent;
import static app.ui.MangaTabFragmentTest.pressBack;
import static app.ui.MangaTabFragmentTest.startApp;
import static app.ui.MangaTabFragmentTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.filter.FilterFragment;
import app.filter.FilterResultsFragment;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The filter list opened from the manga tab: its levels, and a leaf's results. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    @Before
    public void setUp() {
        StandIn.reset();
    }

    /** The list of the filter level shown on top in a container. */
    static ListView shownList(FragmentActivity activity, int container) {
        // For a container whose levels are pushed one on another, this returns the top level, so
        // the list read is always the one on screen.
        Fragment top = activity.getSupportFragmentManager().findFragmentById(container);
        return top.getView().findViewById(R.id.filter_list);
    }

    static String names(ListView list) {
        // Each row becomes its name plus " >" when its sub-filter arrow shows, followed by ';'.
        // For example, two parent rows give "Genre >;Demographic >;".
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so rows that are not laid
            // out are still read.
            View row = list.getAdapter().getView(i, null, list);
            out.append(((android.widget.TextView) row.findViewById(R.id.filter_name)).getText())
                    .append(row.findViewById(R.id.subfilter_arrow).getVisibility() == View.VISIBLE ? " >" : "").append(';');
        }
        return out.toString();
    }

    static void tap(ListView list, int position) {
        // The row's position is passed as both position and id. The idle afterwards lets the
        // click's fragment or activity change take effect.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(10);
    }

    @Test
    public void theFilterButtonOpensGenresThenSubGenresThenTheResultsOfOne() {
        MainActivity main = startApp();
        Screens.click(main, R.id.filter_button);
        FilterActivity filters = Screens.next();
        assertEquals("Genre >;Demographic >;", names(shownList(filters, R.id.fragmentactivity_frame)));
        tap(shownList(filters, R.id.fragmentactivity_frame), 0);
        // After the tap on Genre, its four children show with no arrow, which marks them as
        // leaves.
        assertEquals("Action;Romance;Slice of Life;Mystery;", names(shownList(filters, R.id.fragmentactivity_frame)));

        tap(shownList(filters, R.id.fragmentactivity_frame), 0);
        // A leaf starts FilterResultsActivity, which carries the leaf's slug as "filter_slug".
        FilterResultsActivity results = Screens.next();
        assertEquals("action", results.getIntent().getStringExtra("filter_slug"));
        FilterResultsFragment shown = (FilterResultsFragment) results.getSupportFragmentManager().findFragmentById(R.id.fragmentactivity_frame);
        // The adapter is set only once the results have loaded, so the wait ends when the list can
        // be read.
        StandIn.waitFor(() -> shown.adapter != null);
        assertEquals("[Blade of Dawn, Iron Courier]", titles(shown.adapter.getItems()));
        assertTrue(Screens.text(results).contains("Action\nBlade of Dawn\nIron Courier\n"));
    }

    @Test
    public void backFromTheSubFiltersReturnsToTheTopLevelThenLeaves() {
        MainActivity main = startApp();
        Screens.click(main, R.id.filter_button);
        FilterActivity filters = Screens.next();
        tap(shownList(filters, R.id.fragmentactivity_frame), 1);
        assertEquals("Shonen;Shojo;Seinen;", names(shownList(filters, R.id.fragmentactivity_frame)));
        // The first Back pops the sub-filter level and the activity stays open; only the second
        // Back finishes it.
        pressBack(filters);
        assertEquals("Genre >;Demographic >;", names(shownList(filters, R.id.fragmentactivity_frame)));
        assertFalse(filters.isFinishing());
        pressBack(filters);
        assertTrue(filters.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    public void onAWideScreenTheFilterLevelsOpenInTheDrawer() {
        MainActivity main = startApp();
        Screens.click(main, R.id.filter_button);
        // On the wide layout, the filter opens as a FilterFragment in the main screen's drawer. A
        // null nextIntent shows that no activity was started.
        frames(main);
        assertTrue(main.isDetailOpen());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.drawer_series_detail) instanceof FilterFragment);
        assertEquals(null, nextIntent());

        tap(shownList(main, R.id.drawer_series_detail), 0);
        frames(main);
        assertEquals("Action;Romance;Slice of Life;Mystery;", names(shownList(main, R.id.drawer_series_detail)));
        assertTrue(main.isDetailOpen());
        // Row 3 is Mystery. Even in the drawer, a leaf starts FilterResultsActivity with both the
        // slug and the title extras.
        tap(shownList(main, R.id.drawer_series_detail), 3);
        Intent results = nextIntent();
        assertEquals(FilterResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("mystery", results.getStringExtra("filter_slug"));
        assertEquals("Mystery", results.getStringExtra("filter_title"));
    }
}
