/*
 * Runs the manga tab: a RecyclerView fed by SeriesGridAdapter, plus a title bar with a search
 * toggle, a filter button and a timed login overlay. onCreate reads the screen width and builds
 * both layout managers and item decorations. onCreateView inflates one rootView and keeps it.
 * initViews, run after a session refresh, wires the listeners and creates the adapter from the
 * application's series list. searchMode moves from OFF to ENABLED when search opens, between
 * ENABLED and ACTIVE as the text becomes empty or not, and back to OFF when search closes. The
 * back button steps down through these states.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.SeriesSummary;
import app.async.ListUtils;
import app.base.BaseFragment;
import app.filter.FilterFragment;
import app.listener.ActivityListener;
import app.listener.FragmentListener;

import com.obvovan.app.MangaApplication;
import com.obvovan.filter.FilterActivity;
import com.obvovan.main.LoginActivity;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class MangaTabFragment extends BaseFragment implements ActivityListener {

    /**
     * Search mode values.
     */
    private static final int SEARCH_MODE_OFF = 0;
    /**
     * OFF means the search field is hidden, ENABLED means it is open with empty text, and ACTIVE
     * means it holds text.
     */
    private static final int SEARCH_MODE_ENABLED = 1;
    private static final int SEARCH_MODE_ACTIVE = 2;

    /**
     * The view tree is kept in this field across view recreation, and onCreateView hands back the
     * same instance when it exists.
     */
    public View rootView = null;

    /**
     * Login overlay view
     */
    public View overlayView;

    /**
     * Recycler view container of items
     */
    public RecyclerView recyclerView;

    /**
     * Reference to adapter that feeds the recyclerview with items
     */
    public SeriesGridAdapter adapter;

    /**
     * Title view
     */
    public TextView titleView;

    /**
     * Link for login
     */
    public TextView loginTextView;

    /**
     * Text of the login overlay
     */
    public TextView overlayTextView;

    /**
     * Close button to dismiss the overlay view
     */
    public View overlayCloseButton;

    /**
     * Button that clears the search text
     */
    public View searchCloseButton;

    /**
     * Edit view use for search input
     */
    public EditText searchEditText;

    /**
     * Icon used to toggle searching the content
     */
    public View searchToggleButton;

    /**
     * Icon used to toggle opening filter dialog
     */
    public View filterButton;

    /**
     * Progress show when items are loading
     */
    public View progressBar;

    /**
     * Device screen width
     */
    public int screenWidth;

    /**
     * Keeps track of which search mode
     */
    public int searchMode;

    /**
     * Handler to manage main view operations
     */
    public Handler uiHandler;

    /**
     * Measure of fixed height of featured thumbnail
     */
    public int featuredHeight = 0;

    /**
     * Manages keyboard input
     */
    public InputMethodManager inputMethodManager;

    /**
     * Manages the grid layout view
     */
    public GridLayoutManager gridLayoutManager;

    /**
     * Manages the list layout view
     */
    public LinearLayoutManager linearLayoutManager;

    /**
     * Margin between each item for grid layout
     */
    public RecyclerView.ItemDecoration gridItemDecoration;

    /**
     * Margin between each item for list layout
     */
    public RecyclerView.ItemDecoration linearItemDecoration;

    /**
     * Whether the items are shown as a list
     */
    public boolean listMode = false;



    public static MangaTabFragment newInstance() {
        return new MangaTabFragment();
    }

    // override methods in superclass
    //

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The retained rootView must be detached before onCreateView returns it again, because a
        // view that still has a parent cannot be added to a new one. This clears every child of
        // that parent.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumeFeatured calls resumePager on the featured holder. It does nothing until the
        // adapter and its featured holder exist.
        resumeFeatured();
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseFeatured calls pausePager on the featured holder. It does nothing until the
        // adapter and its featured holder exist.
        pauseFeatured();
    }

    /**
     * Handles back button behavior
     */
    @Override
    public void onBackPressed(Activity activity) {
        // ACTIVE first clears the text, ENABLED then closes search, and only OFF finishes the
        // activity. So pressing back from a filled search takes three presses to leave.
        switch (searchMode) {
            case SEARCH_MODE_ACTIVE:
                clearSearchText();
                break;
            case SEARCH_MODE_ENABLED:
                closeSearch();
                break;
            default:
                activity.finish();
                break;
        }
    }

    // public methods
    //

    /**
     * Hides the featured pager
     */
    public void hideFeatured() {
        // The adapter exists only after initViews succeeds, and SeriesGridAdapter creates its
        // featured holder only on the first onCreateViewHolder for that type. Until both exist,
        // this and the three sibling helpers do nothing.
        if (adapter != null && adapter.getFeaturedHolder() != null) {
            adapter.getFeaturedHolder().hidePager();
        }
    }

    /**
     * Shows the featured pager
     */
    public void showFeatured() {
        if (adapter != null && adapter.getFeaturedHolder() != null) {
            adapter.getFeaturedHolder().showPager();
        }
    }

    /**
     * Pause the gallery view
     */
    public void pauseFeatured() {
        if (adapter != null && adapter.getFeaturedHolder() != null) {
            adapter.getFeaturedHolder().pausePager();
        }
    }

    /**
     * Resume the gallery view
     */
    public void resumeFeatured() {
        if (adapter != null && adapter.getFeaturedHolder() != null) {
            adapter.getFeaturedHolder().resumePager();
        }
    }

    /**
     * Show manga items in grid layout
     */
    public void showGridLayout() {
        // The flag is set before rows rebind because the item host's isListMode reads it live.
        listMode = false;
        // Both decorations are removed first, so exactly one of them is attached after the switch.
        removeDecorations();
        recyclerView.addItemDecoration(gridItemDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Show manga items in list layout
     */
    public void showListLayout() {
        listMode = true;
        removeDecorations();
        recyclerView.addItemDecoration(linearItemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Width in pixels of the default display, later used as the exact width when measuring the
        // featured header.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        uiHandler = new Handler();
        searchMode = SEARCH_MODE_OFF;
        // initViews touches views that only onCreateView creates.
        checkLoginThenInit();

        // The grid has two columns.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions 0 and 1 hold the featured pager and the filter bar, because initViews
                // gives SeriesGridAdapter both of their hosts. Each spans the full width, and
                // series cells from position 2 take one column each.
                if (position < 2) {
                    return gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Each decoration is built only if the field is still null.
        if(linearItemDecoration == null) {
            linearItemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    float marginBottom = getResources().getDimension(R.dimen.series_list_item_margin_bottom);
                    // The dimension is converted from pixels to dp, truncated, then multiplied by
                    // 4. For example, 8dp at density 2.0 is 16px, which gives 8 and then 32px.
                    int bottomSpace = ((int)(marginBottom / getResources().getDisplayMetrics().density)) * 4;

                    float marginLeft = getResources().getDimension(R.dimen.series_list_item_margin_left);
                    int leftSpace = ((int)(marginLeft / getResources().getDisplayMetrics().density)) * 4;

                    // Only series rows get offsets; the featured and filter headers are left
                    // flush.
                    if(parent.getChildViewHolder(view) instanceof SeriesViewHolder) {
                        outRect.left = leftSpace;
                        outRect.right = leftSpace;
                        outRect.bottom = bottomSpace;
                        if(parent.getChildAdapterPosition(view) == 0) {
                            outRect.top = bottomSpace;
                        }
                    }
                }
            };
        }
        if(gridItemDecoration == null) {
            gridItemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    float marginTop = getResources().getDimension(R.dimen.series_grid_item_marginTop);
                    int topSpace = ((int)(marginTop / getResources().getDisplayMetrics().density)) * 4;

                    float marginLeft = getResources().getDimension(R.dimen.series_grid_item_marginLeft);
                    int leftSpace = ((int)(marginLeft / getResources().getDisplayMetrics().density)) * 4;

                    if(parent.getChildViewHolder(view) instanceof SeriesViewHolder) {
                        // Each cell gets half the horizontal space on both sides, so two
                        // neighbouring cells sum to one full leftSpace gap. A leftSpace of 32
                        // gives 16 on each side.
                        outRect.right = outRect.left = leftSpace / 2;
                        outRect.bottom = topSpace;
                        if(parent.getChildAdapterPosition(view) == 0) {
                            outRect.top = topSpace;
                        }
                    }
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and view lookups happen only on first creation, and later calls reuse the kept
        // tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_manga, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.manga_scroll);
            titleView = (TextView) rootView.findViewById(R.id.titleText);
            overlayView = rootView.findViewById(R.id.manga_overlay);
            overlayTextView = (TextView) rootView.findViewById(R.id.overlay_text);
            overlayCloseButton = rootView.findViewById(R.id.manga_overlay_close);
            loginTextView = (TextView) rootView.findViewById(R.id.manga_login);
            searchToggleButton = rootView.findViewById(R.id.manga_search_toggle);
            searchEditText = (EditText) rootView.findViewById(R.id.search_edittext);
            searchCloseButton = rootView.findViewById(R.id.search_close_button);
            progressBar = rootView.findViewById(R.id.progressbar);
            filterButton = rootView.findViewById(R.id.filter_button);

            // This needs gridItemDecoration and gridLayoutManager, which onCreate has already
            // built.
            showGridLayout();
            // The header is inflated only to be measured and is never attached. Passing
            // recyclerView supplies layout params without adding it.
            View layout = inflater.inflate(R.layout.series_item_featured, recyclerView, false);
            // Measured at exactly the screen width with unbounded height, which gives the header's
            // natural height. The featured host reports this value through getHeight.
            layout.measure(
                    View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED
            );
            featuredHeight = layout.getMeasuredHeight(); // used for featured pager

            // The progress bar stays visible until initViews hides it.
            progressBar.setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    public final void clearSearchText() {
        // Setting empty text also fires the text watcher once initViews has added it. The explicit
        // ENABLED assignment covers the case where the watcher is not attached yet.
        searchEditText.setText("");
        searchMode = SEARCH_MODE_ENABLED;
    }

    public final void hideOverlay() {
        overlayView.setVisibility(View.INVISIBLE);
    }

    public final void closeSearch() {
        // The toggle's selected state is what its click handler uses to choose between opening and
        // closing search.
        searchToggleButton.setSelected(false);
        searchCloseButton.setVisibility(View.INVISIBLE);
        searchEditText.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.VISIBLE);
        showFeatured();
        clearSearchText();
        resumeFeatured();
        hideKeyboard();
        if(adapter != null && adapter.getFilterBarHolder() != null) {
            adapter.getFilterBarHolder().onSearchClose();
        }
        // This assignment must come last, because clearSearchText above sets ENABLED.
        searchMode = SEARCH_MODE_OFF;
    }

    /**
     * Refreshes the session, then initializes the views
     */
    public final void checkLoginThenInit() {
        // With no activity there is nothing to refresh the session with, so the views initialize
        // directly.
        if(getActivity() == null) {
            initViews();
        } else {
            new MangaApplication.SessionRefreshTask(getActivity()) {
                @Override
                public void onResult(boolean success) {
                    // initViews runs whether or not the refresh succeeded.
                    initViews();
                }
            }.execute();
        }
    }

    public final void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Initializes the header views and the series adapter
     */
    public final void initViews() {
        // The progress bar is hidden on both paths, even when the error view is shown instead.
        progressBar.setVisibility(View.INVISIBLE);

        // With no series list, only the error view is shown. No listeners are wired and adapter
        // stays null, so every adapter-guarded call later does nothing.
        if(MangaApplication.from(getActivity()).getSeriesList() == null) {
            View errorView = rootView.findViewById(R.id.error_textview);
            errorView.setVisibility(View.VISIBLE);
        } else {
            titleView.setTypeface(MangaApplication.from(getActivity()).getIntroFont());
            overlayTextView.setTypeface(MangaApplication.from(getActivity()).getSemiboldFont());
            overlayCloseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    hideOverlay();
                }
            });
            loginTextView.setTypeface(MangaApplication.from(getActivity()).getBoldFont());
            loginTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(loginIntent, 1);
                }
            });

            // Check session before showing message
            if (MangaApplication.from(getActivity()).isLoggedIn()) {
                // A logged-in user never sees the overlay.
                overlayView.setVisibility(View.INVISIBLE);
            } else {
                // For a guest, the overlay is hidden after login_overlay_time_ms
                // milliseconds.
                uiHandler.postDelayed(new DelayedOverlayTask(), getResources().getInteger(R.integer.login_overlay_time_ms));
            }

            // The watcher keeps searchMode matched to the text and refilters on every change,
            // including the empty text written by clearSearchText.
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    String searchText = s.toString();
                    // set empty search
                    if ("".equalsIgnoreCase(searchText)) {
                        searchCloseButton.setVisibility(View.INVISIBLE);
                        searchMode = SEARCH_MODE_ENABLED;
                    } else {
                        searchCloseButton.setVisibility(View.VISIBLE);
                        searchMode = SEARCH_MODE_ACTIVE;
                    }
                    // The empty string is passed on as well.
                    applySearchQuery(searchText);
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            searchCloseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    clearSearchText();
                }
            });

            searchToggleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The toggle's selected state, set by openSearch and closeSearch, decides
                    // which one runs.
                    if (view.isSelected()) {
                        closeSearch();
                    } else {
                        openSearch();
                    }
                }
            });
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a drawer host, the filter screen opens as a fragment inside that host.
                    // Otherwise a separate FilterActivity starts with its transition animation
                    // turned off.
                    if(hasDrawerHost()) {
                        FragmentListener listener = getDrawerHost();
                        listener.handleFragment(FilterFragment.newInstance(MangaApplication.from(getActivity()).getFilters()));
                        listener.openDrawer();
                    } else {
                        Intent intent = new Intent(v.getContext(), FilterActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(0, 0);
                    }
                }
            });

            SeriesFeaturedHolder.FeaturedHost hostCallback = new SeriesFeaturedHolder.FeaturedHost() {
                @Override
                public boolean hasFragmentListener() {
                    return false;
                }

                @Override
                public boolean isAvailable() {
                    // True exactly when getDataSource returns non-null.
                    return getActivity() instanceof MangaTabCallback;
                }

                @Override
                public ArrayList<SeriesSummary> getSeriesList() {
                    // The featured pager reads its series from the application's featured list,
                    // not from the adapter items.
                    return MangaApplication.from(getActivity()).getFeaturedSeries();
                }

                @Override
                public Activity getActivity() {
                    return MangaTabFragment.this.getActivity();
                }

                @Override
                public MangaTabCallback getDataSource() {
                    return getActivity() instanceof MangaTabCallback ? (MangaTabCallback) getActivity() : null;
                }

                @Override
                public int getHeight() {
                    // This is the height measured in onCreateView, or 0 if that measurement has
                    // not run.
                    return featuredHeight;
                }

                @Override
                public FragmentListener getFragmentListener() {
                    return MangaTabFragment.this.getDrawerHost();
                }
            };

            // This host makes SeriesGridAdapter show the filter bar. Choosing list or grid
            // switches the layout manager and decoration through the methods above, and getText
            // supplies null.
            FilterViewHolder.FilterListener filterListener = new FilterViewHolder.FilterListener() {
                @Override
                public void onListSelected() {
                    showListLayout();
                }

                @Override
                public String getText() {
                    return null;
                }

                @Override
                public void onGridSelected() {
                    showGridLayout();
                }

                @Override
                public Typeface getTypeface() {
                    return MangaApplication.from(getActivity()).getSemiboldFont();
                }
            };

            // Rows are shown without favorites and with the banner. isListMode reads listMode at
            // call time. Each animation call loads a new instance through AnimationUtils.
            SeriesViewHolder.ItemHost hostListener = new SeriesViewHolder.ItemHost() {

                @Override
                public Context getContext() {
                    return getActivity();
                }

                @Override
                public boolean isFavoritesEnabled() {
                    return false;
                }

                @Override
                public Animation getShowAnimation() {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                }

                @Override
                public boolean isBannerEnabled() {
                    return true;
                }

                @Override
                public Animation getHideAnimation() {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                }

                @Override
                public boolean isListMode() {
                    return listMode;
                }

                @Override
                public FragmentListener getController() {
                    return getDrawerHost();
                }
            };

            // All three hosts are non-null, so the adapter's item count is the series count plus
            // two.
            adapter = new SeriesGridAdapter(MangaApplication.from(getActivity()).getSeriesList(), hostCallback, filterListener, hostListener);
            recyclerView.setAdapter(adapter);
        }
    }

    public final void openSearch() {
        // Opening search hides and pauses the featured pager and forces the keyboard up. It then
        // tells the filter bar, when it exists, so closeSearch can reverse each of these steps.
        searchToggleButton.setSelected(true);

        searchEditText.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        hideFeatured();
        pauseFeatured();
        requestSearchFocus();
        if(adapter != null && adapter.getFilterBarHolder() != null) {
            adapter.getFilterBarHolder().onSearchOpen();
        }
        searchMode = SEARCH_MODE_ENABLED;
    }

    public final void removeDecorations() {
        // Both decorations are removed, whichever one is currently attached.
        recyclerView.removeItemDecoration(linearItemDecoration);
        recyclerView.removeItemDecoration(gridItemDecoration);
    }

    public final void requestSearchFocus() {
        searchEditText.requestFocus();
        // SHOW_FORCED shows the keyboard even when the focus request alone would not.
        inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Filters the list of series by title query
     */
    public final void applySearchQuery(String query) {
        // Nothing happens before initViews creates the adapter or while the fragment is detached,
        // since getActivity is needed for the application.
        if (adapter != null) {
            if(isAdded()) {
                MangaApplication application = MangaApplication.from(getActivity());
                ArrayList<SeriesSummary> itemList = ListUtils.filterByTitle(query, application.getSeriesList());
                // Only reset the adapter items when its current list differs
                if (itemList == application.getSeriesList()) {
                    if (adapter.getItems() != itemList) {
                        adapter.setItems(itemList);
                    }
                } else {
                    adapter.setItems(itemList);
                }
            }
        }
    }

    /**
     * Implemented by a hosting activity of the manga tab
     */
    public interface MangaTabCallback {

        /**
         * True once after the manga tab was selected again, so the tab resets its view
         */
        boolean consumeTabReset();
    }

    /**
     * Runnable task that hides the login overlay
     */
    public class DelayedOverlayTask implements Runnable {
        /**
         * It is posted on uiHandler in initViews with a delay of login_overlay_time_ms for guests.
         */
        public DelayedOverlayTask() {
        }

        @Override
        public void run() {
            // The overlay becomes INVISIBLE, the same state as pressing its close button.
            hideOverlay();
        }
    };

}
