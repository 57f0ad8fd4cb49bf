/*
 * Shows the app's series in a RecyclerView that switches between a two-column grid and a
 * one-column list. onCreate measures the screen, builds both layout managers and both margin
 * decorations, and starts MangaApplication.StartupTask. When that task finishes, finalizeUi sets
 * fonts, the login overlay, search, the filter button and the adapter. The search field and the
 * back key move through the three STATE_ values, and the adapter's auto-advancing pager holder is
 * started and stopped by the lifecycle and by opening or closing search. One root view is inflated
 * once, then detached and reused across view recreation.
 */
package com.obvovan.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.obvovan.api.SeriesItem;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.filter.FilterActivity;
import com.obvovan.filter.FilterFragment;
import com.obvovan.misc.BackAble;
import com.obvovan.misc.FragmentDrawer;
import com.obvovan.util.Utility;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

/**
 * Main Fragment, shows the series
 */
public class MangaFragment extends BaseFragment implements BackAble {
    // scale factor applied to the item margins
    private static final int MARGIN_MULTIPLIER = 4;
    /**
     * Values for the state field. onBack switches on them and the search methods and text watcher
     * set them.
     */
    static final int STATE_NORMAL = 0;
    static final int STATE_SEARCH_EMPTY = 1;
    static final int STATE_SEARCH_NONEMPTY = 2;

    /**
     * Built once in onCreate and swapped onto the RecyclerView by toGrid and toList, each paired
     * with its own item decoration.
     */
    private GridLayoutManager gridLayoutManager;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView.ItemDecoration listItemDecoration;
    private RecyclerView.ItemDecoration gridItemDecoration;

    private int screenWidth;
    private View progressBar;
    private TextView title;
    private SeriesViewAdapter seriesViewAdapter;
    private RecyclerView recyclerView;
    private View mainView = null;
    private InputMethodManager imm;
    /**
     * The current search state, one of the STATE_ constants. It decides what the back key does.
     */
    private int state;
    private EditText searchEditText;
    private View searchCloseButton;
    private View searchButton;
    private TextView loginButton;
    private View overlay;
    private TextView overlayText;
    private View overlayCloseButton;
    private Handler handler;
    private View filterButton;
    /**
     * Natural height of a featured item at full screen width, measured in onCreateView and handed
     * to the pager holder through getPageHeight.
     */
    private int pagerHeight = 0;
    /**
     * Read live by the series bind listener, so rows bound after a toList or toGrid call follow
     * the new mode.
     */
    private boolean isList = false;

    public MangaFragment() {
    }

    public static MangaFragment newInstance() {
        return new MangaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get screen width.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Used only to measure the featured item at exactly the full screen width.
        screenWidth = size.x;

        // input method manager
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Created in onCreate, so the delayed overlay-close runnable is posted to the thread that
        // runs onCreate.
        handler = new Handler();

        // set search state
        state = STATE_NORMAL;

        // get needed data
        initData();

        // init GridLayoutManager
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        // The first two adapter positions each take every span, so each fills a whole row. From
        // position 2 on, each item takes one of the two spans, so positions 2 and 3 share a row,
        // then 4 and 5, and so on.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position < 2) {
                    return gridLayoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });

        // init LinearLayoutManager
        linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // init the different view types margin
        if (listItemDecoration == null) {
            listItemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // The pixel dimension is divided by density to get dp, truncated to int, then
                    // multiplied by 4 and used as pixels. A 4dp margin gives 16px at density 2 (8
                    // / 2 = 4, times 4) and also 16px at density 3 (12 / 3 = 4, times 4). The
                    // offset in pixels therefore does not change with screen density.
                    int marginBottom = (int) (getResources().getDimension(R.dimen.series_list_item_margin_bottom)
                            / getResources().getDisplayMetrics().density) * MARGIN_MULTIPLIER;
                    int marginLeft = (int) (getResources().getDimension(R.dimen.series_list_item_margin_left)
                            / getResources().getDisplayMetrics().density) * MARGIN_MULTIPLIER;

                    // Only series rows get offsets. Any other row type keeps the zero offsets it
                    // was given.
                    if (parent.getChildViewHolder(view) instanceof SeriesViewHolder) {
                        // left & right margins
                        outRect.left = marginLeft;
                        outRect.right = marginLeft;
                        // bottom margin
                        outRect.bottom = marginBottom;

                        // top margin for first child
                        if (parent.getChildPosition(view) == 0) {
                            // The top margin is added only when the row at adapter position 0 is a
                            // series row, so the first item does not touch the top edge.
                            outRect.top = marginBottom;
                        }
                    }
                }
            };
        }
        if (gridItemDecoration == null) {
            gridItemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int marginTop = (int) (getResources().getDimension(R.dimen.series_grid_item_marginTop)
                            / getResources().getDisplayMetrics().density) * MARGIN_MULTIPLIER;
                    int marginLeft = (int) (getResources().getDimension(R.dimen.series_grid_item_marginLeft)
                            / getResources().getDisplayMetrics().density) * MARGIN_MULTIPLIER;
                    if (parent.getChildViewHolder(view) instanceof SeriesViewHolder) {
                        // left & right margins
                        outRect.left = marginLeft / 2;
                        outRect.right = marginLeft / 2;
                        // bottom margin
                        outRect.bottom = marginTop;
                        // top margin for first child
                        if (parent.getChildPosition(view) == 0) {
                            outRect.top = marginTop;
                        }
                    }
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only on the first call. Later calls return the same view with its
        // adapter, listeners and search state kept, which works because onDestroyView detaches it
        // from its old parent.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_manga, container, false);
            recyclerView = (RecyclerView) mainView.findViewById(R.id.manga_scroll);
            title = (TextView) mainView.findViewById(R.id.titleText);
            overlay = mainView.findViewById(R.id.manga_overlay);
            overlayText = (TextView) mainView.findViewById(R.id.overlay_text);
            overlayCloseButton = mainView.findViewById(R.id.manga_overlay_close);
            loginButton = (TextView) mainView.findViewById(R.id.manga_login);
            searchButton = mainView.findViewById(R.id.manga_search_toggle);
            searchEditText = (EditText) mainView.findViewById(R.id.search_edittext);
            searchCloseButton = mainView.findViewById(R.id.search_close_button);
            progressBar = mainView.findViewById(R.id.progressbar);
            filterButton = mainView.findViewById(R.id.filter_button);
            // Grid is the starting mode. toGrid needs recyclerView found above and the decorations
            // built in onCreate.
            toGrid();
            // Measure auto next view pager
            View v = inflater.inflate(R.layout.series_item_featured, recyclerView, false);
            // A height spec of 0 is UNSPECIFIED mode, so the measured height is the item's natural
            // height at full screen width.
            v.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), 0);
            pagerHeight = v.getMeasuredHeight();
            // Stays visible until finalizeUi hides it.
            progressBar.setVisibility(View.VISIBLE);
        }
        return mainView;
    }

    @Override
    public void onResume() {
        // The pager is restarted here because onPause stopped it. Before the adapter exists,
        // startAutoNext does nothing.
        super.onResume();

        // restart autonext pager
        startAutoNext();
    }

    @Override
    public void onPause() {
        super.onPause();

        // stop autonext pager
        stopAutoNext();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Remove the fragment's content out of the container, but keep it alive.
        if (mainView != null) {
            // The cached view is removed from its container so the next onCreateView can attach it
            // to a new parent.
            ViewGroup parentViewGroup = (ViewGroup) mainView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(mainView);
            }
        }
    }

    // get needed data and start upon data load
    private void initData() {
        // without an activity nothing can be loaded, so finalize the UI right away
        if (getActivity() == null) {
            finalizeUi();
        } else {
            // The task is handed the activity, and its isSuccess flag is ignored. finalizeUi
            // decides between the error text and the full UI by whether the app's series list is
            // null.
            new MangaApplication.StartupTask(getActivity()) {
                @Override
                protected void onFinish(boolean isSuccess) {
                    // Skipped once the user has left; a re-added fragment loads again in onCreate.
                    if (isActivityActive()) {
                        finalizeUi();
                    }
                }
            }.execute();
        }
    }

    private void finalizeUi() {
        // finalizeUi reads views assigned in onCreateView.
        progressBar.setVisibility(View.INVISIBLE);
        // if data is null (and if startup didn't succeed), show error
        if (MangaApplication.getApp(getActivity()).getSeries() == null) {
            // On the error path no listeners or adapter are set, so search, filter and the
            // auto-pager methods stay inert.
            mainView.findViewById(R.id.error_textview).setVisibility(View.VISIBLE);
        } else {
            // set fonts
            title.setTypeface(MangaApplication.getApp(getActivity()).getFontTitle());
            overlayText.setTypeface(MangaApplication.getApp(getActivity()).getFontMedium());
            overlayCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeOverlay();
                }
            });
            loginButton.setTypeface(MangaApplication.getApp(getActivity()).getFontBold());
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    // Opens the login screen with request code 1.
                    startActivityForResult(i, 1);
                }
            });
            // Hide for logged in users
            if (MangaApplication.getApp(getActivity()).isLoggedIn()) {
                overlay.setVisibility(View.INVISIBLE);
            } else { // Show for not logged in users
                // For logged-out users the overlay stays until the configured delay passes or the
                // close button is pressed.
                handler.postDelayed(new CloseOverlayRunnable(), getResources().getInteger(R.integer.login_overlay_time_ms));
            }

            // setup searching
            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                        int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An empty text hides the clear button and gives STATE_SEARCH_EMPTY, and any
                    // other text gives STATE_SEARCH_NONEMPTY. The list is re-filtered on every
                    // edit, including the one made by clearSearch's setText.
                    String str = s.toString();
                    if ("".equalsIgnoreCase(str)) {
                        searchCloseButton.setVisibility(View.INVISIBLE);
                        state = STATE_SEARCH_EMPTY;
                    } else {
                        searchCloseButton.setVisibility(View.VISIBLE);
                        state = STATE_SEARCH_NONEMPTY;
                    }
                    search(str);
                }
            });
            searchCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSearch();
                }
            });
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's selected flag is the open/closed state of search. openSearch
                    // sets it and closeSearch clears it.
                    if (v.isSelected()) {
                        closeSearch();
                    } else {
                        openSearch();
                    }
                }
            });

            // Set on click listener for filter button
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a drawer, the filter screen opens inside it, seeded with the app's
                    // current filters. Without one, a separate FilterActivity is started.
                    if (hasFragmentDrawer()) {
                        FragmentDrawer drawer = getFragmentDrawer();
                        FilterFragment frag = FilterFragment.newInstance(MangaApplication.getApp(getActivity()).getFilters());
                        drawer.setDrawerFragment(frag);
                        drawer.openDrawer();
                    } else {
                        Intent i = new Intent(v.getContext(), FilterActivity.class);
                        startActivity(i);
                        // Disable transition animation
                        getActivity().overridePendingTransition(0, 0);
                    }
                }
            });

            // Create binding listeners
            AutoNextViewPagerHolder.OnBindListener autoNextViewPagerOnBindListener = new AutoNextViewPagerHolder.OnBindListener() {
                // Called unqualified inside this listener, getActivity resolves to this override,
                // which forwards to the fragment's activity. The other methods below therefore
                // reach the host through it.
                @Override
                public Activity getActivity() {
                    return MangaFragment.this.getActivity();
                }

                @Override
                public int getPageHeight() {
                    return pagerHeight;
                }

                @Override
                public boolean hasFragmentDrawer() {
                    // not implemented
                    return false;
                }

                @Override
                public FragmentDrawer getFragmentDrawer() {
                    return MangaFragment.this.getFragmentDrawer();
                }

                @Override
                public ArrayList<SeriesItem> getFeaturedSeries() {
                    return MangaApplication.getApp(getActivity()).getFeaturedSeries();
                }

                @Override
                public boolean hasMangaFragmentProvider() {
                    // The pager can ask the host activity through this interface whether to reload
                    // featured series, but only when the activity implements it.
                    return getActivity() instanceof MangaFragmentProvider;
                }

                @Override
                public MangaFragmentProvider getMangaFragmentProvider() {
                    return (getActivity() instanceof MangaFragmentProvider) ? (MangaFragmentProvider) getActivity() : null;
                }
            };
            FilterBarHolder.OnBindListener filterBarOnBindListener = new FilterBarHolder.OnBindListener() {
                @Override
                public void toGrid() {
                    // The filter bar's grid/list switch routes back to the fragment so the layout
                    // manager, decoration and isList change together.
                    MangaFragment.this.toGrid();
                }

                @Override
                public void toList() {
                    MangaFragment.this.toList();
                }

                @Override
                public String getFilterText() {
                    // Not implemented
                    return null;
                }

                @Override
                public Typeface getTypeface() {
                    return MangaApplication.getApp(getActivity()).getFontMedium();
                }
            };
            SeriesViewHolder.OnBindListener seriesViewOnBindListener = new SeriesViewHolder.OnBindListener() {
                @Override
                public Context getContext() {
                    return MangaFragment.this.getActivity();
                }

                @Override
                public boolean isList() {
                    // Returns the live field rather than a copy, so each bind sees the current
                    // mode.
                    return isList;
                }

                @Override
                public boolean isShowFavorite() {
                    return false;
                }

                @Override
                public boolean isShowBanner() {
                    return true;
                }

                @Override
                public Animation getFadeIn() {
                    // A fresh Animation is loaded on each call rather than shared.
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                }

                @Override
                public Animation getFadeOut() {
                    return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
                }

                @Override
                public String getGaCategory() {
                    // Category and action strings used for analytics events sent from series rows.
                    return "browse";
                }

                @Override
                public String getGaAction() {
                    return "browse_search";
                }

                @Override
                public FragmentDrawer getFragDrawer() {
                    return MangaFragment.this.getFragmentDrawer();
                }
            };

            // setup view adapter
            seriesViewAdapter = new SeriesViewAdapter(MangaApplication.getApp(getActivity()).getSeries(),
                    autoNextViewPagerOnBindListener, filterBarOnBindListener, seriesViewOnBindListener);
            // The adapter starts with the app's full series list. search later swaps that list
            // with setSeries.
            recyclerView.setAdapter(seriesViewAdapter);
        }
    }

    /**
     * Posted with a delay for logged-out users, so the overlay hides itself after the configured
     * time.
     */
    private class CloseOverlayRunnable implements Runnable {
        @Override
        public void run() {
            closeOverlay();
        }
    }

    private void closeOverlay() {
        overlay.setVisibility(View.INVISIBLE);
    }

    /**
     * Optional interface for the host activity, detected with instanceof by the pager bind
     * listener.
     */
    interface MangaFragmentProvider {
        boolean isReloadFeatured();
    }

    /**
     * Both decorations are removed before one is added back, so whichever mode was active, only
     * the chosen decoration stays attached.
     */
    private void removeAllItemDecoration() {
        recyclerView.removeItemDecoration(listItemDecoration);
        recyclerView.removeItemDecoration(gridItemDecoration);
    }

    /**
     * Called from onCreateView and from the filter bar. The flag is set before the layout manager
     * swap so that rebinding rows read the new mode.
     */
    public void toGrid() {
        isList = false;
        removeAllItemDecoration();
        recyclerView.addItemDecoration(gridItemDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    public void toList() {
        isList = true;
        removeAllItemDecoration();
        recyclerView.addItemDecoration(listItemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Does nothing until finalizeUi has made the adapter, or while the adapter has no pager
     * holder. The three methods below use the same guards.
     */
    public void startAutoNext() {
        if (seriesViewAdapter == null) {
            return;
        }
        if (seriesViewAdapter.getAutoNextViewPagerHolder() != null) {
            seriesViewAdapter.getAutoNextViewPagerHolder().startAutoNext();
        }
    }

    public void stopAutoNext() {
        if (seriesViewAdapter == null) {
            return;
        }
        if (seriesViewAdapter.getAutoNextViewPagerHolder() != null) {
            seriesViewAdapter.getAutoNextViewPagerHolder().stopAutoNext();
        }
    }

    public void hideAutoPage() {
        if (seriesViewAdapter == null) {
            return;
        }
        if (seriesViewAdapter.getAutoNextViewPagerHolder() != null) {
            seriesViewAdapter.getAutoNextViewPagerHolder().hide();
        }
    }

    public void showAutoPage() {
        if (seriesViewAdapter == null) {
            return;
        }
        if (seriesViewAdapter.getAutoNextViewPagerHolder() != null) {
            seriesViewAdapter.getAutoNextViewPagerHolder().show();
        }
    }

    /**
     * Hides the title and the featured pager, stops auto-advance and raises the keyboard. The
     * state is set last to STATE_SEARCH_EMPTY even though the field is still empty.
     */
    private void openSearch() {
        searchButton.setSelected(true);
        searchEditText.setVisibility(View.VISIBLE);
        title.setVisibility(View.INVISIBLE);
        hideAutoPage();
        stopAutoNext();
        showKeyboard();
        if (seriesViewAdapter != null && seriesViewAdapter.getFilterBarHolder() != null) {
            seriesViewAdapter.getFilterBarHolder().onSearchOpen();
        }
        state = STATE_SEARCH_EMPTY;
    }

    /**
     * clearSearch, through the text watcher, leaves the state at STATE_SEARCH_EMPTY. The final
     * assignment to STATE_NORMAL has to stay after it, or the next back press would close search
     * again instead of finishing.
     */
    private void closeSearch() {
        searchButton.setSelected(false);
        searchCloseButton.setVisibility(View.INVISIBLE);
        searchEditText.setVisibility(View.INVISIBLE);
        title.setVisibility(View.VISIBLE);
        showAutoPage();
        clearSearch();
        startAutoNext();
        hideKeyboard();
        if (seriesViewAdapter != null && seriesViewAdapter.getFilterBarHolder() != null) {
            seriesViewAdapter.getFilterBarHolder().onSearchClose();
        }
        state = STATE_NORMAL;
    }

    /**
     * setText("") fires the text watcher, which hides the clear button and re-runs search with an
     * empty string before the state is set again here.
     */
    private void clearSearch() {
        searchEditText.setText("");
        state = STATE_SEARCH_EMPTY;
    }

    @Override
    public void onBack(Activity activity) {
        // A back press first clears typed text, then closes search, then finishes. After typing
        // "ab": back clears it (STATE_SEARCH_EMPTY), back closes search (STATE_NORMAL), and back
        // finishes the activity.
        switch (state) {
            case STATE_SEARCH_EMPTY:
                closeSearch();
                break;
            case STATE_SEARCH_NONEMPTY:
                clearSearch();
                break;
            case STATE_NORMAL:
            default:
                activity.finish();
        }
    }

    private void showKeyboard() {
        searchEditText.requestFocus();
        // Focus is requested first so the soft keyboard attaches to the search field.
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
    }

    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    private void search(String str) {
        // Returns early if text changes before the adapter exists or after the fragment is
        // detached.
        if (seriesViewAdapter == null || !isAdded()) {
            return;
        }
        MangaApplication app = MangaApplication.getApp(getActivity());
        // When searchSeries returns the app's own list object, setSeries is called only if the
        // adapter is not already showing that object, which skips a needless reset. Any other
        // result always replaces the adapter's list.
        ArrayList<SeriesItem> searchResults = Utility.searchSeries(str, app.getSeries());
        if (searchResults == app.getSeries()) {
            if (seriesViewAdapter.getSeries() != searchResults) {
                seriesViewAdapter.setSeries(searchResults);
            }
        } else {
            seriesViewAdapter.setSeries(searchResults);
        }
    }
}
