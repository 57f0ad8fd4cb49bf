/*
 * Shows the saved bookmarks in a grid, with a progress bar while loading and an empty hint when
 * there are none. onCreate starts a session refresh; once it returns, populateGrid drops inactive
 * bookmarks and builds the adapter. The loading flag keeps onResume's refreshViews from acting
 * until then. The root view is inflated once and reused, so onDestroyView detaches it from its
 * parent to let onCreateView return it again.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import app.api.ReaderPage;
import app.base.BaseFragment;
import app.listener.ActivityListener;
import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class BookmarksFragment extends BaseFragment implements ActivityListener  {

    /**
     * True only while the session refresh started by fetchBookmarks is running; refreshViews does
     * nothing while it is set.
     */
    public boolean loading = false;

    /**
     * Kept across view destruction so the grid and adapter survive; the view lookups below run
     * only on the first inflation.
     */
    public View rootView = null;
    public View progressBar = null;
    public TextView emptyHint = null;
    public BookmarksAdapter adapter = null;
    public GridView grid = null;

    public BookmarksFragment()
    {
        this.adapter = null;
        this.grid = null;
    }

    public static BookmarksFragment newInstance()
    {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        fetchBookmarks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
            grid = (GridView) rootView.findViewById(R.id.bookmarks_gridview);
            emptyHint = (TextView) rootView.findViewById(R.id.empty_hint);
            progressBar = rootView.findViewById(R.id.progressbar);

            TextView title = (TextView)rootView.findViewById(R.id.titleText);
            title.setTypeface(MangaApplication.from(getActivity()).getIntroFont());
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
            // The same rootView is returned again later, and a view can have only one parent, so
            // it must be detached here; removeAllViews clears every child of that container.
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

    public final void populateGrid()
    {
        // INVISIBLE rather than GONE, so the bar still takes up its space in the layout.
        progressBar.setVisibility(View.INVISIBLE);

        MangaApplication app = MangaApplication.from(getActivity());
        // Drops the bookmarks removed since the last showing, so the grid shows the current list.
        app.removeInactiveBookmarks();
        ArrayList<ReaderPage> bookmarks = app.getBookmarks();

        if(bookmarks == null || bookmarks.size() == 0)
        {
            emptyHint.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        }
        else
        {
            // A new adapter is made on each call, replacing any previous one on the grid.
            adapter = new BookmarksAdapter(getActivity(), bookmarks);
            grid.setAdapter(adapter);
            emptyHint.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }
    }

    public final void fetchBookmarks()
    {
        loading = false;

        // Without an activity there is nothing to start the refresh task with, so the grid is
        // filled right away from the application's current list.
        if(getActivity() == null)
        {
            populateGrid();
            return;
        }

        loading = true;

        new MangaApplication.SessionRefreshTask(getActivity())
        {
            @Override
            public void onResult(boolean success) {
                loading = false;

                // The grid is filled whether or not the refresh succeeded.
                populateGrid();

            }   // end onResult
        }.execute();
    }

    public final void refreshViews()
    {
        if(loading)
        {
            return;
        }
        // Removed bookmarks are dropped and the adapter notified only once populateGrid has created
        // an adapter.
        if(adapter != null)
        {
            MangaApplication app = MangaApplication.from(getActivity());
            app.removeInactiveBookmarks();
            adapter.notifyDataSetChanged();
        }

        // Visibility is set from the application's current list even when no adapter exists yet.
        ArrayList<ReaderPage> bookmarks = MangaApplication.from(getActivity()).getBookmarks();
        if(bookmarks == null || bookmarks.size() == 0)
        {
            emptyHint.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        }
        else
        {
            emptyHint.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed(Activity activity) {
        activity.finish();
    }

}
