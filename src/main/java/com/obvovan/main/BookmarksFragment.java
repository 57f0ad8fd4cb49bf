/*
 * Shows saved bookmarks in a grid, or an empty hint when there are none. onCreate runs the app
 * startup task, and when it finishes while the activity is still active, finalizeUi cleans the
 * bookmark list, builds the adapter and picks grid or hint. The layout is inflated once and kept
 * for the life of the fragment; onDestroyView only detaches it from its old parent so it can be
 * attached again. onResume and setMenuVisibility call updateGrid, which does nothing while the
 * startup task is running and otherwise refreshes the grid against the current bookmarks.
 */
package com.obvovan.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obvovan.api.BookmarkItem;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.misc.BackAble;
import com.obvovan.track.GoogleAnalytics;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class BookmarksFragment extends BaseFragment implements BackAble {

    public static final String GA_SCREEN = "Bookmarks";

    private View view;
    private View progressBar;
    private TextView emptyHint;

    /**
     * True from the start of the startup task until its onFinish runs; while it is set, updateGrid
     * leaves the screen alone.
     */
    private boolean isRunningStartupTask;

    private BookmarksAdapter bookmarksAdapter = null;
    private GridView gridView = null;

    public static BookmarksFragment newInstance() {
        BookmarksFragment fragment = new BookmarksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void initData() {
        isRunningStartupTask = false;
        if (getActivity() == null) {
            finalizeUi();
        } else {
            // Set before execute so that an updateGrid from onResume that arrives early waits for
            // finalizeUi.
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
        progressBar.setVisibility(View.INVISIBLE);
        // Cleans the stored bookmarks before reading them, so the grid reflects the cleaned list.
        MangaApplication.getApp(getActivity()).cleanBookmarks();
        ArrayList<BookmarkItem> bookmarks = MangaApplication.getApp(getActivity()).getBookmarks();
        if (null == bookmarks || 0 == bookmarks.size()) {
            emptyHint.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            bookmarksAdapter = new BookmarksAdapter(getActivity(), bookmarks);
            gridView.setAdapter(bookmarksAdapter);
            emptyHint.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBack(Activity activity) {
        activity.finish();
    }

    @Override
    public void setMenuVisibility (boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // A pager may call this before onCreate and onCreateView, with no activity or views yet.
        if (view == null) return;

        updateGrid();

        // Tracks the screen only when it becomes visible, not when it is hidden.
        if (menuVisible) {
            // Has just been attached/visible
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
        // On view re-creation the kept view and its field references are reused, with no fresh
        // inflate or reset of visibility.
        if (this.view == null) {
            this.view = inflater.inflate(R.layout.fragment_bookmarks, container, false);

            gridView = (GridView)view.findViewById(R.id.bookmarks_gridview);
            emptyHint = (TextView)view.findViewById(R.id.empty_hint);
            progressBar = view.findViewById(R.id.progressbar);

            TextView titleText = (TextView)view.findViewById(R.id.titleText);
            titleText.setTypeface(MangaApplication.getApp(getActivity()).getFontTitle());

            // The progress bar stays until finalizeUi hides it once startup finishes.
            progressBar.setVisibility(View.VISIBLE);
            emptyHint.setVisibility(View.GONE);
        }
        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateGrid();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.view == null) return;
        // Detach the retained view from its old parent
        ViewGroup parentViewGroup = (ViewGroup) view.getParent();
        if (parentViewGroup != null) {
            parentViewGroup.removeView(view);
        }
    }

    private void updateGrid(){
        if (!isRunningStartupTask) {
            // An existing adapter gets a clean and a redraw of its cells before the list is
            // checked again for emptiness.
            if (null != bookmarksAdapter) {
                MangaApplication.getApp(getActivity()).cleanBookmarks();
                bookmarksAdapter.notifyDataSetChanged();
            }

            ArrayList<BookmarkItem> bookmarks = MangaApplication.getApp(getActivity()).getBookmarks();
            // For an empty list the hint replaces the grid, whether or not an adapter exists.
            if (null == bookmarks || 0 == bookmarks.size()) {
                emptyHint.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            } else if (null == bookmarksAdapter) {
                // The first load was empty, so the adapter is built now.
                finalizeUi();
            } else {
                emptyHint.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
        }
    }

}
