/*
 * Filters the application's series list by the text typed into a search box and shows the matches
 * in a grid set to list mode. Each text change toggles the clear button and reruns search, which
 * builds a fresh result list and a fresh adapter. The clear button empties the box, which in turn
 * triggers the same path. Screen tracking fires whenever the fragment's menu becomes visible.
 */
package com.obvovan.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.obvovan.api.SeriesItem;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.SeriesAdapter;
import com.obvovan.track.GoogleAnalytics;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

	public static final String GA_SCREEN = "Search";

	private GridView gridView;
	private View mainView;
	private EditText editText;
	SeriesAdapter adapter;
	ArrayList<SeriesItem> series;
	ArrayList<SeriesItem> searchResults;
	private View searchCloseButton;

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		if (visible) {
			GoogleAnalytics.trackScreen(getActivity(), GA_SCREEN);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and returned again on later calls, so the typed text and results
		// survive the fragment's view being requested again.
		if (mainView == null) {
			mainView = inflater.inflate(R.layout.fragment_search, container, false);
			gridView = (GridView) mainView.findViewById(R.id.search_gridview);

			editText = (EditText) mainView.findViewById(R.id.search_edittext);
			searchCloseButton = mainView.findViewById(R.id.search_close_button);
			searchCloseButton.setOnClickListener(searchCloseButtonListener);
			editText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable e) {
					String str = e.toString();
					// The clear button is made invisible rather than gone, so it keeps its space
					// and the layout does not shift when the box empties.
					if ("".equalsIgnoreCase(str)) {
						searchCloseButton.setVisibility(View.INVISIBLE);
					} else {
						searchCloseButton.setVisibility(View.VISIBLE);
					}
					search(str);
				}
			});

			// The series list is read once here; search scans this same list on every keystroke.
			series = MangaApplication.getApp(getActivity()).getSeries();
			searchResults = new ArrayList<>();
			adapter = new SeriesAdapter(getActivity(), searchResults, R.layout.series_item_list, R.layout.series_item_list, false, false, null, "browse", "browse_search");
			adapter.setIsList(true);

			gridView.setAdapter(adapter);
		}

		return mainView;
	}

	/**
	 * Matches case-insensitively on any substring of the locale name, so "pie" finds "One Piece".
	 * An empty query yields an empty list rather than every series.
	 */
	void search(String str) {
		if (str == null) {
			return;
		}

		searchResults = new ArrayList<>();

		if (!"".equalsIgnoreCase(str)) {
			for (SeriesItem item : series) {
				if (item.localeName.toLowerCase().contains(str.toLowerCase())) {
					searchResults.add(item);
				}
			}
		}

		adapter = new SeriesAdapter(getActivity(), searchResults, R.layout.series_item_list, R.layout.series_item_list, false, false, null, "browse", "browse_search");
		adapter.setIsList(true);

		gridView.setAdapter(adapter);
	}

	View.OnClickListener searchCloseButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			editText.setText("");
		}
	};

}
