/*
 * Shows the series for one filter slug, first loading a session refresh and then the series, in a
 * RecyclerView that switches between a two-column grid and a vertical list. A search box filters
 * the loaded results by title as the user types. searchState, which is closed, opened blank or
 * opened typed, drives the back key: it clears typed text, then closes the search, then finishes
 * the activity. listShown records the current layout; opening a search saves it in listMode and
 * forces the list, and closing restores it. On tablets with a drawer host, the first result is
 * opened in the detail pane once results load.
 */
package app.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import app.listener.ActivityListener;
import app.listener.FragmentListener;
import app.seriesdetail.SeriesDetailFragment;
import app.ui.FilterViewHolder;
import app.ui.SeriesGridAdapter;
import app.ui.SeriesViewHolder;

import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class FilterResultsFragment extends BaseFragment implements ActivityListener {
    /**
     * The three search states are checked in onBackPressed, so each back press unwinds one level.
     */
    private static final int SEARCH_STATE_CLOSED = 0;
    private static final int SEARCH_STATE_OPENED_BLANK = 1;
    private static final int SEARCH_STATE_OPENED_TYPED = 2;

    /**
     * The display title, returned to the filter header row through filterCallbacks.getText.
     */
    public String filterString;
    public String filterSlug;
    public ArrayList<SeriesSummary> results;
    /**
     * Read through itemCallbacks.isListMode, so row holders can tell which layout they are drawn
     * in.
     */
    public boolean listShown = false;
    public View searchToggle, closeButton;
    public EditText searchEdit;
    public GridLayoutManager gridLayoutManager;
    public LinearLayoutManager listLayoutManager;
    public RecyclerView resultsList;
    public RecyclerView.ItemDecoration listDecoration, gridDecoration;
    public InputMethodManager inputMethodManager;
    public SeriesGridAdapter adapter;
    /**
     * listMode holds the layout to restore when search closes. closeSearch restores it only while
     * searchPending is false, and openSearch resets searchPending to false.
     */
    public boolean listMode, searchPending;
    public View rootView, progressBar;
    public TextView titleText;
    public int searchState;

    /**
     * The toggle's selected state doubles as the open flag: openSearch selects it and closeSearch
     * clears it.
     */
    public View.OnClickListener searchToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                closeSearch();
            } else {
                openSearch();
            }
        }
    };

    public View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearSearchText();
        }
    };

    /**
     * Callbacks from the header row: its grid and list buttons switch the layout, and it takes its
     * font and title text from here.
     */
    public FilterViewHolder.FilterListener filterCallbacks
            = new FilterViewHolder.FilterListener() {
        @Override
        public void onGridSelected() {
            showGrid();
        }

        @Override
        public void onListSelected() {
            showList();
        }

        @Override
        public Typeface getTypeface() {
            return MangaApplication.from(FilterResultsFragment.this.getActivity()).getSemiboldFont();
        }

        @Override
        public String getText() {
            return filterString;
        }

    };

    /**
     * Row callbacks with banners on and favorites off. getController returns null unless the
     * activity is a tablet drawer host.
     */
    public SeriesViewHolder.ItemHost itemCallbacks
            = new SeriesViewHolder.ItemHost() {
        @Override
        public boolean isBannerEnabled() {
            return true;
        }

        @Override
        public boolean isFavoritesEnabled() {
            return false;
        }

        @Override
        public Context getContext() {
            return FilterResultsFragment.this.getActivity();
        }

        @Override
        public FragmentListener getController() {
            return getDrawerHost();
        }

        @Override
        public Animation getHideAnimation() {
            return AnimationUtils.loadAnimation(FilterResultsFragment.this.getActivity(), R.anim.fade_out);

        }

        @Override
        public Animation getShowAnimation() {
            return AnimationUtils.loadAnimation(FilterResultsFragment.this.getActivity(), R.anim.fade_in);
        }

        @Override
        public boolean isListMode() {
            return listShown;
        }

    };


    public static FilterResultsFragment newInstance(String filterSlug, String filterString) {
        FilterResultsFragment f = new FilterResultsFragment();

        Bundle args = new Bundle();
        // These keys are read back in onCreate when there is no saved state.
        args.putString("filter_slug", filterSlug);
        args.putString("filter_string", filterString);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here; it is reused later to show and hide the keyboard for searchEdit.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchState = SEARCH_STATE_CLOSED;
        // Saved state takes priority over the arguments; if the nested bundle is missing, both
        // slug and title stay null.
        if (savedInstanceState != null) {
            Bundle intent_extras = savedInstanceState.getBundle("filter_results_fragment");
            if (intent_extras != null) {
                filterSlug = intent_extras.getString("filter_slug");
                filterString = intent_extras.getString("filter_string");
            }
        } else {
            Bundle intent_extras = getArguments();
            filterSlug = intent_extras.getString("filter_slug");
            filterString = intent_extras.getString("filter_string");
        }

        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        // With two columns, position 0 takes the full row width and positions 1 and 2 share the
        // next row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // the first item spans the whole row
                return position < 1 ? gridLayoutManager.getSpanCount() : 1;
            }
        });

        listLayoutManager = new LinearLayoutManager(getActivity());
        listLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // The null checks mean each decoration object is created once per fragment instance and
        // reused on every layout switch.
        if (listDecoration == null) {
            listDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // The dimension in pixels is divided by density to get dp, truncated, then
                    // multiplied by 4. For example, 16px at density 2.0 gives 8dp, so the offset
                    // is 32px.
                    int marginBottom = (int) (getResources()
                            .getDimension(R.dimen.series_list_item_margin_bottom)
                            / getResources().getDisplayMetrics().density) * 4;
                    int marginSide = (int) (getResources()
                            .getDimension(R.dimen.series_list_item_margin_left)
                            / getResources().getDisplayMetrics().density) * 4;

                    // Only SeriesViewHolder rows get offsets; any other holder type keeps zero
                    // margins. The item at adapter position 0 also gets a top margin.
                    if (parent.getChildViewHolder(view) instanceof SeriesViewHolder) {
                        outRect.left = marginSide;
                        outRect.right = marginSide;
                        outRect.bottom = marginBottom;
                        if (parent.getChildAdapterPosition(view) == 0)
                            outRect.top = marginBottom;
                    }
                }
            };
        }
        if (gridDecoration == null) {
            gridDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    int marginBottom = (int) (getResources()
                            .getDimension(R.dimen.series_grid_item_marginTop)
                            / getResources().getDisplayMetrics().density) * 4;
                    int marginSide = (int) (getResources()
                            .getDimension(R.dimen.series_grid_item_marginLeft)
                            / getResources().getDisplayMetrics().density) * 4;

                    if (parent.getChildViewHolder(view) instanceof SeriesViewHolder) {
                        // Each cell takes half the side margin, so two neighbouring cells together
                        // leave the full gap. For example, a side margin of 32 gives 16 + 16
                        // between them.
                        outRect.left = outRect.right = marginSide / 2;
                        outRect.bottom = marginBottom;
                        if (parent.getChildAdapterPosition(view) == 0)
                            outRect.top = marginBottom;
                    }
                }
            };
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState != null) {
            Bundle fragment_state = new Bundle();
            fragment_state.putString("filter_slug", filterSlug);
            fragment_state.putString("filter_string", filterString);
            outState.putBundle("filter_results_fragment", fragment_state);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filter_results, container, false);
        resultsList = (RecyclerView) rootView.findViewById(R.id.manga_scroll);
        titleText= ( TextView ) rootView.findViewById( R.id.titleText );
        progressBar = rootView.findViewById(R.id.filter_progressbar);
        searchToggle = rootView.findViewById(R.id.manga_search_toggle);
        searchEdit = (EditText) rootView.findViewById(R.id.search_edittext);
        resultsList = (RecyclerView) rootView.findViewById(R.id.manga_scroll);
        titleText.setTypeface(MangaApplication.from( getActivity() ).getIntroFont() );
        // The grid is set up before loading starts, so the layout manager and decoration are
        // already in place when the adapter arrives.
        showGrid();
        loadResults();
        return rootView;
    }

    private void loadResults() {
        // With no activity the load is skipped; results is still null, so showResults displays the
        // error text.
        if (getActivity() == null) {
            showResults();
            return;
        }

        // The series load runs only after a successful session refresh. On failure, results stays
        // null and the error view is shown.
        new MangaApplication.SessionRefreshTask(getActivity()) {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    new MangaApplication.SeriesLoadTask(FilterResultsFragment.this.getActivity(), filterSlug) {
                        @Override
                        public void onResult(ArrayList<SeriesSummary> summaries) {
                            // The summaries may be null or empty; showResults handles each case
                            // differently.
                            results = summaries;
                            showResults();
                        }
                    }.execute();
                } else
                    showResults();
            }
        }.execute();
    }

    private void showResults() {
        progressBar.setVisibility(View.INVISIBLE);
        // A null result shows the error view with its layout text, while an empty list swaps in
        // the filter_results_empty message.
        if (results == null) {
            rootView.findViewById(R.id.error_textview).setVisibility(View.VISIBLE);
        } else if (results.size() == 0) {
            ((TextView) rootView.findViewById(R.id.error_textview)).setText(getResources().getString(R.string.filter_results_empty));
            rootView.findViewById(R.id.error_textview).setVisibility(View.VISIBLE);
        } else {
            // Search is wired up only when there are results, and the toggle is only made visible
            // here as well.
            searchEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    final String filterText = s.toString();
                    // Empty text hides the close button and moves to OPENED_BLANK, so the next
                    // back press closes the search instead of clearing it.
                    if ("".equalsIgnoreCase(filterText)) {
                        closeButton.setVisibility(View.INVISIBLE);
                        searchState = SEARCH_STATE_OPENED_BLANK;
                    } else {
                        closeButton.setVisibility(View.VISIBLE);
                        searchState = SEARCH_STATE_OPENED_TYPED;
                    }
                    // Filtering runs on every change, including the empty text set by
                    // clearSearchText.
                    applyFilter(filterText);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            closeButton = rootView.findViewById(R.id.search_close_button);
            closeButton.setOnClickListener(closeListener);
            searchToggle.setVisibility(View.VISIBLE);
            searchToggle.setOnClickListener(searchToggleListener);

            // The adapter receives the full results list; applyFilter later swaps its items.
            adapter = new SeriesGridAdapter(results, null, filterCallbacks, itemCallbacks);
            resultsList.setAdapter(adapter);

            // show first result on detail page
            if ( this.hasDrawerHost() ) {

                // results is non-empty in this branch, so get(0) always has an element.
                this.getDrawerHost().handleFragment(
                        SeriesDetailFragment.newInstance(
                                this.results.get( 0 ).seriesId,
                                0 ) );
            }
        }
    }

    private void applyFilter(String filterText) {
        ArrayList<SeriesSummary> filtered = ListUtils.filterByTitle(filterText, results);

        // When filterByTitle hands back the results list itself, the full list is reset; otherwise
        // the filtered copy is shown.
        if (filtered == results)
            adapter.setItems(results);
        else
            adapter.setItems(filtered);
    }

    @Override
    public void onBackPressed(Activity activity) {
        // Each back press steps down one state: typed goes to blank, blank goes to closed, and
        // closed finishes the activity.
        switch (searchState) {
            case SEARCH_STATE_OPENED_TYPED:
                clearSearchText();
                break;
            case SEARCH_STATE_OPENED_BLANK:
                closeSearch();
                break;
            case SEARCH_STATE_CLOSED:
            default:
                activity.finish();
                break;
        }
    }

    private void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
    }

    private void showKeyboard() {
        searchEdit.requestFocus();
        // Focus is requested first so the keyboard attaches to searchEdit; SHOW_FORCED opens it
        // even without a user tap.
        inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
    }


    private void clearSearchText() {
        // Setting the text fires afterTextChanged, which applies the empty filter and hides the
        // close button before the state is set here.
        searchEdit.setText("");
        searchState = SEARCH_STATE_OPENED_BLANK;
    }

    private void openSearch() {
        searchToggle.setSelected(true);
        searchEdit.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.INVISIBLE);
        showKeyboard();
        searchPending = false;
        // The current layout is saved before forcing list mode, so closeSearch can restore it.
        listMode = listShown;
        showList();
        searchState = SEARCH_STATE_OPENED_BLANK;
    }

    private void closeSearch() {
        searchToggle.setSelected(false);
        closeButton.setVisibility(View.INVISIBLE);
        searchEdit.setVisibility(View.INVISIBLE);
        titleText.setVisibility(View.VISIBLE);
        // clearSearchText sets OPENED_BLANK, so the CLOSED assignment at the end of this method
        // must come after it.
        clearSearchText();
        if (!searchPending) {
            if (listMode)
                showList();
            else
                showGrid();
        }
        // The keyboard is hidden after the edit field becomes invisible, so it does not stay open
        // over the results.
        hideKeyboard();
        searchState = SEARCH_STATE_CLOSED;
    }


    private void removeDecorations() {
        // Both decorations are removed before one is added, so only one set of offsets ever
        // applies.
        resultsList.removeItemDecoration(listDecoration);
        resultsList.removeItemDecoration(gridDecoration);
    }

    public void showGrid() {
        listShown = false;
        removeDecorations();
        resultsList.addItemDecoration(gridDecoration);
        // The layout manager swap makes the adapter's current items re-lay out in two columns.
        resultsList.setLayoutManager(gridLayoutManager);
    }

    public void showList() {
        listShown = true;
        removeDecorations();
        resultsList.addItemDecoration(listDecoration);
        // listShown changes first, so rows bound after the swap see list mode through isListMode.
        resultsList.setLayoutManager(listLayoutManager);
    }

}
