/*
 * Shows the user's favorite series in a grid, following the same pattern as the bookmarks screen.
 * onCreate starts a session refresh, and its result calls populateFavorites to build the adapter
 * from the application's favorites. On each resume, refreshViews either notifies the existing
 * adapter and updates the empty hint or, while no adapter exists, calls populateFavorites to try
 * again. The root view is inflated once and kept, so onDestroyView detaches it from its parent.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.SeriesSummary;
import app.base.BaseFragment;
import app.listener.ActivityListener;
import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class FavoritesFragment extends BaseFragment implements ActivityListener{
    public View rootView = null;
    public TextView emptyHint = null;
    public MangaAdapter adapter = null;
    public GridView grid = null;
    public ProgressBar progressBar = null;
    /**
     * Set during the session refresh; refreshViews returns at once while it is true.
     */
    public boolean loading = false;

    public FavoritesFragment()
    {
        this.adapter = null;
        this.grid = null;
    }

    public static FavoritesFragment newInstance()
    {
    FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        fetchFavorites();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_favorites, container, false);
            progressBar = (ProgressBar)rootView.findViewById(R.id.progressbar);
            grid = (GridView) rootView.findViewById(R.id.favorites_gridview);
            emptyHint = (TextView) rootView.findViewById(R.id.empty_hint);

            TextView title = (TextView)rootView.findViewById(R.id.titleText);
            title.setTypeface(MangaApplication.from(getActivity()).getIntroFont());
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // Tapping the title scrolls the grid back to the first item.
                grid.smoothScrollToPosition(0, 0);
                }
            });
            progressBar.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (rootView != null)
        {
            // The kept root view must leave its old parent before onCreateView can hand it out
            // again; this clears every child of that parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeAllViews();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshViews();
    }

    public final void fetchFavorites()
    {
        loading = false;

        // With no activity attached the refresh task cannot be created, so the grid is filled
        // straight from the application's current favorites.
        if(getActivity() == null)
        {
            populateFavorites();
            return;
        }

        loading = true;

        new MangaApplication.SessionRefreshTask(getActivity())
        {
            @Override
            public void onResult(boolean success) {
               // The list is shown whether the refresh succeeded or not.
               FavoritesFragment.this.loading = false;
                populateFavorites();
            }   // end onResult

        }.execute();
    }

    public final void refreshViews()
    {
        if(loading)
        {
            return;
        }   // end if

        if(adapter != null)
        {
            // The data is not reloaded here; this only notifies the existing adapter built from
            // getFavorites.
            adapter.notifyDataSetChanged();
        }
        else
        {
            // No adapter was made while the list was empty or missing; populateFavorites makes it
            // once there are items.
            populateFavorites();
            return;
        }   // end if

        // Reached only with an adapter present, so the progress bar is hidden and visibility
        // follows the current list size.
        progressBar.setVisibility(View.GONE);

        ArrayList<SeriesSummary> series = MangaApplication.from(getActivity()).getFavorites();
        if(series == null || series.size() == 0)
        {
            emptyHint.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        }
        else
        {
            emptyHint.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }   // end if

    }   // end refreshViews

    public final void populateFavorites()
    {
        // GONE removes the bar from the layout entirely, unlike the INVISIBLE used on the
        // bookmarks screen.
        progressBar.setVisibility(View.GONE);
        ArrayList<SeriesSummary> series = MangaApplication.from(getActivity()).getFavorites();

        if(series == null || series.size() == 0)
        {
            emptyHint.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        }
        else
        {
            // The adapter receives both a grid and a list item layout, two flags and the drawer
            // host, and it is built only when there is at least one favorite.
            adapter = new MangaAdapter(getActivity(), series, R.layout.series_item_grid, R.layout.series_item_list, true, false, getDrawerHost());
            adapter.setUseSecondLayout(true);
            grid.setAdapter(adapter);
            emptyHint.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }   // end if
    }   // end populateFavorites

    @Override
    public void onBackPressed(Activity activity) {
        // Back finishes the activity passed in by the caller.
        activity.finish();
    }
}
