/*
 * Loads the series that match one filter slug and shows them in a RecyclerView that switches
 * between a two-column grid and a single list, with an in-place text search over the loaded
 * results. Loading runs a startup task and then a filter task; finalizeUi then shows an error, an
 * empty message or the adapter, and wires the search controls only in that last case. A state
 * value tracks whether search is closed, open but empty, or holding text, and onBack steps back
 * through those states before finishing the activity.
 */
package com.obvovan.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.obvovan.api.SeriesItem;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.FilterBarHolder;
import com.obvovan.main.SeriesViewAdapter;
import com.obvovan.main.SeriesViewHolder;
import com.obvovan.misc.BackAble;
import com.obvovan.misc.FragmentDrawer;
import com.obvovan.seriesdetail.SeriesDetailFragment;
import com.obvovan.util.Utility;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class FilterResultsFragment extends BaseFragment implements BackAble
{
	private static final String BUNDLE_NAME = "filter_results_fragment";
	private static final int MARGIN_MULTIPLIER = 4;
	/**
	 * These are the back-navigation states: NORMAL finishes the activity, SEARCH_EMPTY closes
	 * search, and SEARCH_NONEMPTY clears the text first.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_SEARCH_EMPTY = 1;
	private static final int STATE_SEARCH_NONEMPTY = 2;
	private String filterSlug;
	private String filterString;
	private View mainView;
	private View progressBar;
	private View searchButton;
	private View searchCloseButton;
	private EditText searchEditText;
	private RecyclerView recyclerView;
	private boolean isList = false;
	/**
	 * Records the layout in use when search opened, so closeSearch can restore it after searching
	 * forces the list layout.
	 */
	private boolean wasList;
	private boolean isSearching;
	private boolean isOverridden;
	private int state;
	private TextView title;
	private SeriesViewAdapter seriesViewAdapter;
	private RecyclerView.ItemDecoration listItemDecoration;
	private RecyclerView.ItemDecoration gridItemDecoration;
	private GridLayoutManager gridLayoutManager;
	private LinearLayoutManager linearLayoutManager;
	private InputMethodManager imm;
	private ArrayList<SeriesItem> filteredSeries;
	private View.OnClickListener searchButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if(view.isSelected())
			{
				closeSearch();
			}
			else
			{
				openSearch();
			}
		}
	};

	private View.OnClickListener searchCloseButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			clearSearch();
		}
	};

	private FilterBarHolder.OnBindListener filterBarOnBindListener = new FilterBarHolder.OnBindListener()
	{
		@Override
		public void toGrid()
		{
			FilterResultsFragment.this.toGrid();
		}

		@Override
		public void toList()
		{
			FilterResultsFragment.this.toList();
		}

		@Override
		public String getFilterText()
		{
			return filterString;
		}

		@Override
		public Typeface getTypeface()
		{
			return MangaApplication.getApp(getActivity()).getFontMedium();
		}
	};

	private SeriesViewHolder.OnBindListener seriesViewOnBindListener = new SeriesViewHolder.OnBindListener()
	{
		@Override
		public Context getContext()
		{
			return getActivity();
		}

		@Override
		public boolean isList()
		{
			return isList;
		}

		@Override
		public boolean isShowFavorite()
		{
			return false;
		}

		@Override
		public boolean isShowBanner()
		{
			return true;
		}

		@Override
		public Animation getFadeIn()
		{
			return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		}

		@Override
		public Animation getFadeOut()
		{
			return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		}

		// The analytics category and action follow the search flag: while searching they are
		// browse and browse_search, and otherwise they are sort and the filter slug.
		@Override
		public String getGaCategory()
		{
			return isSearching ? "browse" : "sort";
		}

		@Override
		public String getGaAction()
		{
			return isSearching ? "browse_search" : filterSlug;
		}

		@Override
		public FragmentDrawer getFragDrawer()
		{
			return getFragmentDrawer();
		}
	};

	public static FilterResultsFragment newInstance(String filterSlug, String filterString)
	{
		FilterResultsFragment frag = new FilterResultsFragment();

		Bundle args = new Bundle();
		args.putString("filter_slug", filterSlug);
		args.putString("filter_string", filterString);

		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		isSearching = false;
		state = STATE_NORMAL;

		// After recreation the slug and title come from the nested bundle written by
		// onSaveInstanceState; on first creation they come from the factory arguments.
		if(savedInstanceState != null)
		{
			Bundle bundle = savedInstanceState.getBundle(BUNDLE_NAME);
			if(bundle != null)
			{
				filterSlug = bundle.getString("filter_slug");
				filterString = bundle.getString("filter_string");
			}
		}
		else
		{
			Bundle bundle = getArguments();
			filterSlug = bundle.getString("filter_slug");
			filterString = bundle.getString("filter_string");
		}
		initData();

		gridLayoutManager = new GridLayoutManager(getActivity(), 2);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int position)
			{
				// Position 0 takes every span of the two-column grid and each later item takes
				// one, so the first entry fills a row and the rest pair up.
				return position < 1 ? gridLayoutManager.getSpanCount() : 1;
			}
		});

		linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		if (listItemDecoration == null)
		{
			listItemDecoration = new RecyclerView.ItemDecoration()
			{
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
				{
					// getDimension yields pixels, and dividing by density gives the dp figure,
					// truncated to int before the multiplier. For example, 8dp at density 2.0 is
					// 16px; 16 / 2.0 = 8, and 8 * 4 = 32 px of offset.
					int marginVertical = (int) (getResources().getDimension(R.dimen.series_list_item_margin_bottom) / getResources().getDisplayMetrics().density) * MARGIN_MULTIPLIER;
					int marginHorizontal = (int) (getResources().getDimension(R.dimen.series_list_item_margin_left) / getResources().getDisplayMetrics().density) * MARGIN_MULTIPLIER;
					// Only series rows get offsets. Only adapter position 0 gets a top margin, so
					// the gap above the first row equals the gap between rows.
					if (parent.getChildViewHolder(view) instanceof SeriesViewHolder)
					{
						outRect.left = marginHorizontal;
						outRect.right = marginHorizontal;
						outRect.bottom = marginVertical;
						if (parent.getChildPosition(view) == 0)
						{
							outRect.top = marginVertical;
						}
					}
				}
			};
		}
		if (gridItemDecoration == null)
		{
			gridItemDecoration = new RecyclerView.ItemDecoration()
			{
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
				{
					int marginVertical = (int) (getResources().getDimension(R.dimen.series_grid_item_marginTop) / getResources().getDisplayMetrics().density) * MARGIN_MULTIPLIER;
					int marginHorizontal = (int) (getResources().getDimension(R.dimen.series_grid_item_marginLeft) / getResources().getDisplayMetrics().density) * MARGIN_MULTIPLIER;
					if (parent.getChildViewHolder(view) instanceof SeriesViewHolder)
					{
						// Each side gets half the margin, so two neighbouring grid cells are
						// separated by the full marginHorizontal while the outer edges get half.
						outRect.left = marginHorizontal / 2;
						outRect.right = marginHorizontal / 2;
						outRect.bottom = marginVertical;
						if (parent.getChildPosition(view) == 0)
						{
							outRect.top = marginVertical;
						}
					}
				}
			};
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.fragment_filter_results, container, false);
		recyclerView = (RecyclerView) mainView.findViewById(R.id.manga_scroll);
		title = (TextView) mainView.findViewById(R.id.titleText);
		progressBar = mainView.findViewById(R.id.filter_progressbar);
		searchButton = mainView.findViewById(R.id.manga_search_toggle);
		searchEditText = (EditText) mainView.findViewById(R.id.search_edittext);
		recyclerView = (RecyclerView) mainView.findViewById(R.id.manga_scroll);
			title.setTypeface(MangaApplication.getApp(getActivity()).getFontTitle());

		// Sets the grid layout manager and decoration before any data is bound, so the
		// RecyclerView has a layout from the start.
		toGrid();
		initData();
		return mainView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(outState != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("filter_slug", filterSlug);
			bundle.putString("filter_string", filterString);
			outState.putBundle(BUNDLE_NAME, bundle);
		}
	}

	/**
	 * Without an activity the tasks cannot run, so the UI is finalized at once with whatever
	 * filteredSeries already holds. Otherwise the startup task runs first and starts the filter
	 * task for filterSlug only on success. A failed startup skips loading, and finalizeUi then
	 * shows the error view.
	 */
	private void initData()
	{
		if (getActivity() == null)
		{
			finalizeUi();
		}
		else
		{
			new MangaApplication.StartupTask(getActivity())
			{
				@Override
				protected void onFinish(boolean isSuccess)
				{
					if (isSuccess)
					{
						new MangaApplication.FilterSeriesTask(FilterResultsFragment.this.getActivity(), filterSlug)
						{
							@Override
							protected void onFinish(
									ArrayList<SeriesItem> filteredSeries)
							{
								// finalizeUi tells apart a null result, an empty one and a
								// populated one.
								FilterResultsFragment.this.filteredSeries = filteredSeries;
								finalizeUi();
							}
						}.execute();
					}
					else
					{
						finalizeUi();
					}
				}
			}.execute();
		}
	}

	private void finalizeUi()
	{
		progressBar.setVisibility(View.INVISIBLE);
		// Null means loading failed or never ran, and shows the error text as laid out. An empty
		// list first replaces that text with the empty-results message.
		if (filteredSeries == null)
		{
			mainView.findViewById(R.id.error_textview).setVisibility(View.VISIBLE);
		}
		else if(filteredSeries.size() == 0)
		{
			((TextView)mainView.findViewById(R.id.error_textview)).setText(getResources().getString(R.string.filter_results_empty));
			mainView.findViewById(R.id.error_textview).setVisibility(View.VISIBLE);
		}
		else
		{

			searchEditText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i,
											  int i2, int i3)
				{ }

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2,
										  int i3)
				{ }

				@Override
				public void afterTextChanged(Editable editable)
				{
					String s = editable.toString();
					if ("".equalsIgnoreCase(s))
					{
						searchCloseButton.setVisibility(View.INVISIBLE);
						state = STATE_SEARCH_EMPTY;
					}
					else
					{
						searchCloseButton.setVisibility(View.VISIBLE);
						state = STATE_SEARCH_NONEMPTY;
					}
					search(s);
				}
			});
			searchCloseButton = mainView.findViewById(R.id.search_close_button);
			searchCloseButton.setOnClickListener(searchCloseButtonListener);

			searchButton.setVisibility(View.VISIBLE);
			searchButton.setOnClickListener(searchButtonListener);

			seriesViewAdapter = new SeriesViewAdapter(filteredSeries, null,
					filterBarOnBindListener, seriesViewOnBindListener);
			recyclerView.setAdapter(seriesViewAdapter);
			// On layouts with a drawer, the drawer is given a detail fragment for the first
			// result, which exists because this branch only runs for a non-empty list.
			if (hasFragmentDrawer())
			{
				FragmentDrawer drawer = getFragmentDrawer();
				SeriesDetailFragment frag = SeriesDetailFragment
						.newInstance(filteredSeries.get(0).seriesId, 0);
				drawer.setDrawerFragment(frag);
			}
		}
	}

	private void removeAllItemDecoration()
	{
		recyclerView.removeItemDecoration(listItemDecoration);
		recyclerView.removeItemDecoration(gridItemDecoration);
	}

	/**
	 * Grid and list switching each remove both decorations first so that exactly one is attached.
	 * Series view holders read the isList flag when binding.
	 */
	public void toGrid()
	{
		isList = false;
		removeAllItemDecoration();
		recyclerView.addItemDecoration(gridItemDecoration);
		recyclerView.setLayoutManager(gridLayoutManager);
	}

	public void toList()
	{
		isList = true;
		removeAllItemDecoration();
		recyclerView.addItemDecoration(listItemDecoration);
		recyclerView.setLayoutManager(linearLayoutManager);
	}

	private void showKeyboard()
	{
		searchEditText.requestFocus();
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
	}

	private void hideKeyboard()
	{
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	private void search(String s)
	{
		// Utility.searchSeries can hand back the full list itself. The identity check tells that
		// case apart from a new result list, and either one becomes the adapter's series.
		ArrayList<SeriesItem> searchResults = Utility.searchSeries(s, filteredSeries);
		if (searchResults == filteredSeries)
		{
			seriesViewAdapter.setSeries(filteredSeries);
		}
		else
		{
			seriesViewAdapter.setSeries(searchResults);
		}
	}

	private void openSearch()
	{
		searchButton.setSelected(true);
		searchEditText.setVisibility(View.VISIBLE);
		title.setVisibility(View.INVISIBLE);
		showKeyboard();
		isSearching = true;
		// Remembers the layout before forcing the list view for search results, and resets
		// isOverridden so closeSearch restores that layout.
		wasList = isList;

		isOverridden = false;
		toList();
		state = STATE_SEARCH_EMPTY;
	}

	private void closeSearch()
	{
		searchButton.setSelected(false);
		searchCloseButton.setVisibility(View.INVISIBLE);
		searchEditText.setVisibility(View.INVISIBLE);
		title.setVisibility(View.VISIBLE);
		// Emptying the field makes the text watcher set SEARCH_EMPTY, so the assignment of NORMAL
		// at the end must come after clearSearch. Otherwise Back would close search again instead
		// of finishing.
		clearSearch();
		isSearching = false;
		if (!isOverridden)
		{
			if(wasList)
			{
				toList();
			}
			else
			{
				toGrid();
			}
		}
		hideKeyboard();
		state = STATE_NORMAL;
	}

	private void clearSearch()
	{
		searchEditText.setText("");
		state = STATE_SEARCH_EMPTY;
	}

	@Override
	public void onBack(Activity activity)
	{
		// Back first clears typed text, then closes an empty search, and finishes the activity
		// only from the normal state.
		switch(state)
		{
			case STATE_SEARCH_EMPTY:
				closeSearch();
				break;
			case STATE_SEARCH_NONEMPTY:
				clearSearch();
				break;
			default: activity.finish(); break;
		}
	}
}
