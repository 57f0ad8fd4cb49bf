/*
 * Shows the user's favorite series in a grid view, with a progress bar while they load and an
 * empty hint when there are none. onCreate starts a startup task through initData, and when it
 * finishes finalizeUi builds the adapter or shows the hint. onCreateView inflates one view and
 * keeps it in mainView, so later calls return the same views. updateGrid runs from onResume and
 * from setMenuVisibility and refreshes the grid, but only once the startup task has finished, as
 * tracked by the shared isRunningStartupTask flag.
 */
package com.obvovan.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvovan.api.SeriesItem;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.misc.BackAble;
import com.obvovan.track.GoogleAnalytics;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class FavoritesFragment extends BaseFragment implements BackAble {
    public static final String GA_SCREEN = "Favorites";
    private ProgressBar progressBar;
    private TextView emptyHint;
    private GridView gridView;
    /**
     * Stays null until a non-empty favorites list is shown; updateGrid treats null as "adapter not
     * built yet" and calls finalizeUi.
     */
    private SeriesAdapter seriesRowAdapter = null;
    /**
     * True only while the startup task is pending; updateGrid does nothing meanwhile, so the
     * progress bar is not hidden before the data is ready.
     */
    private boolean isRunningStartupTask;
    /**
     * Inflated once and reused by every later onCreateView, so the view fields keep pointing at
     * the views on screen.
     */
    private View mainView;

    public static FavoritesFragment newInstance() {
        FavoritesFragment f = new FavoritesFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    /**
     * Called from onCreate, before onCreateView has run, so the view fields are only read later,
     * in the task's onFinish callback.
     */
    private void initData() {
        isRunningStartupTask = false;
        if (getActivity() == null) {
            finalizeUi();
        } else {
            // The flag is set before execute so that an onResume arriving while the task runs is
            // ignored by updateGrid.
            isRunningStartupTask = true;
            new MangaApplication.StartupTask(getActivity()) {
                @Override
                protected void onFinish(boolean isSuccess) {
                    isRunningStartupTask = false;
                    // Skipped once the user has left; a re-added fragment loads again in onCreate.
                    if (isActivityActive()) {
                        finalizeUi();
                    }
                }
            }.execute();
        }
    }

    private void finalizeUi() {
        progressBar.setVisibility(View.GONE);
        // A null list and an empty list are handled the same way: both show the empty hint and
        // hide the grid.
        ArrayList<SeriesItem> favorites = MangaApplication.getApp(getActivity()).getFavorites();
        if (favorites == null || favorites.size() == 0) {
            emptyHint.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            seriesRowAdapter = new SeriesAdapter(getActivity(), favorites, R.layout.series_item_grid, R.layout.series_item_list, true, false, getFragmentDrawer(), "browse", "browse_favorites");
            seriesRowAdapter.setIsList(true);
            gridView.setAdapter(seriesRowAdapter);
            emptyHint.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBack(Activity activity) {
        activity.finish();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // A pager may call this before onCreate and onCreateView, with no activity or views yet.
        if (mainView == null) {
            return;
        }
        updateGrid();
        if (visible) {
            GoogleAnalytics.trackScreen(getActivity(), GA_SCREEN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are bound only on the first call; a recreated view hierarchy reuses the
        // detached mainView.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_favorites, container, false);
            progressBar = (ProgressBar) mainView.findViewById(R.id.progressbar);
            gridView = (GridView) mainView.findViewById(R.id.favorites_gridview);
            emptyHint = (TextView) mainView.findViewById(R.id.empty_hint);
            TextView title = (TextView) mainView.findViewById(R.id.titleText);
            title.setTypeface(MangaApplication.getApp(getActivity()).getFontTitle());
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gridView.smoothScrollToPosition(0, 0);
                }
            });

            // Initial loading state; finalizeUi or updateGrid hides the progress bar once the
            // startup task has finished.
            progressBar.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
        }
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads favorites on every resume, so changes made while the screen was paused are
        // shown.
        updateGrid();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mainView != null) {
            ViewGroup parentViewGroup = (ViewGroup) mainView.getParent();
            if (parentViewGroup != null) {
                // Removes only mainView, so reattaching it to a new container does not fail
                // because it still has a parent.
                parentViewGroup.removeView(mainView);
            }
        }
    }

    /**
     * Does nothing while the startup task runs; otherwise refreshes the existing adapter and
     * toggles the empty hint, and after an empty first load builds the adapter via finalizeUi.
     */
    private void updateGrid() {
        if (!isRunningStartupTask) {
            if (seriesRowAdapter != null) {
                // The existing adapter is refreshed first, then visibility is set from the current
                // list size.
                seriesRowAdapter.notifyDataSetChanged();
            }

            progressBar.setVisibility(View.GONE);
            ArrayList<SeriesItem> favorites = MangaApplication.getApp(getActivity()).getFavorites();
            if (favorites == null || favorites.size() == 0) {
                emptyHint.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            } else if (seriesRowAdapter == null) {
                finalizeUi();
            } else {
                emptyHint.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
        }
    }
}
