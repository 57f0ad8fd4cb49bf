/*
 * Checks the search screen's filtering and its hand-off to the series detail. open runs startApp
 * first so the app has its series list, then launches SearchActivity directly. shown reads the
 * grid adapter's items and joins their localeName values into a bracketed list, so results compare
 * as plain strings.
 */
package com.obvovan.search;

import static app.ui.MangaTabFragmentTest.nextIntent;
import static app.ui.MangaTabFragmentTest.startApp;
import static app.ui.MangaTabFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;

import app.api.SeriesSummary;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.seriesdetail.SeriesDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search screen. Nothing in the app starts it, so it is started directly once the app has
 * started (and so loaded the series list).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    @Before
    public void setUp() {
        StandIn.reset();
    }

    static SearchActivity open() {
        startApp();
        return Screens.launch(SearchActivity.class);
    }

    /**
     * Reads the adapter, not the drawn children, so the count does not depend on layout; an empty
     * adapter gives "[]".
     */
    static String shown(SearchActivity search) {
        GridView grid = search.findViewById(R.id.search_gridview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((SeriesSummary) grid.getAdapter().getItem(i)).localeName);
        return names.toString();
    }

    @Test
    public void theTypedTitleFiltersTheSeriesAndATapOpensOne() {
        SearchActivity search = open();
        // An empty query shows no series rather than all of them.
        assertEquals("[]", shown(search));
        type(search, "or");
        // Example: "or" is found in "Harbor" and, ignoring case, in "Orchard", so exactly these
        // two remain.
        assertEquals("[Harbor Lights, Quiet Orchard]", shown(search));
        assertTrue(Screens.text(search).contains("Harbor Lights\nQuiet Orchard\n"));

        GridView grid = search.findViewById(R.id.search_gridview);
        // The click goes to the row's news_frame_L view, not the grid item itself; the second row
        // opens series 104.
        grid.getChildAt(1).findViewById(R.id.news_frame_L).performClick();
        Intent detail = nextIntent();
        assertEquals(SeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(104, detail.getLongExtra("series_id", -1));
    }

    @Test
    public void searchIgnoresCaseAndTheClearButtonEmptiesTheResults() {
        SearchActivity search = open();
        assertFalse(search.findViewById(R.id.search_close_button).isShown());
        // Capitals still match "Harbor Lights", which shows the filter ignores case.
        type(search, "LIGHTS");
        assertEquals("[Harbor Lights]", shown(search));
        Screens.click(search, R.id.search_close_button);
        assertEquals("", ((android.widget.EditText) search.findViewById(R.id.search_edittext)).getText().toString());
        assertEquals("[]", shown(search));
        assertFalse(search.findViewById(R.id.search_close_button).isShown());
    }
}
