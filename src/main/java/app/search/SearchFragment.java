/*
 * Provides a live search screen over the series list held by the application. The view is built
 * once and cached in rootView. Each edit in the search box shows or hides the clear button and
 * calls applyFilter. applyFilter rebuilds filteredSeries from allSeries and attaches a new adapter
 * to the grid.
 */
package app.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import app.api.SeriesSummary;
import app.ui.MangaAdapter;

import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
    View rootView;
    ArrayList<SeriesSummary> allSeries;
    ArrayList<SeriesSummary> filteredSeries;
    GridView gridView;
    MangaAdapter adapter;

    private View closeButton;
    private EditText searchEdit;

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            searchEdit.setText("");
        }
    };

    // Builds the view once and reuses it afterwards
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returning the cached rootView means the listeners and adapter are wired only once, even
        // when the fragment's view is requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);

            gridView = (GridView) rootView.findViewById(R.id.search_gridview);

            searchEdit = (EditText) rootView.findViewById(R.id.search_edittext);

            closeButton = rootView.findViewById(R.id.search_close_button);
            // Clearing the text goes through the TextWatcher below, so the close button hides and
            // the grid empties without extra code here.
            closeButton.setOnClickListener(clearClickListener);

            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String criteria = s.toString();
                    // The close button only shows when there is text, so an empty box never offers
                    // a clear action.
                    if ("".equalsIgnoreCase(criteria)) {
                        closeButton.setVisibility(View.INVISIBLE);
                    } else{
                        closeButton.setVisibility(View.VISIBLE);
                    }

                    applyFilter(criteria);

                }
            });

            // The series list is read once, when the view is first built, so later filters search
            // that same list.
            allSeries = MangaApplication.from(getActivity()).getSeriesList();
            filteredSeries = new ArrayList<>();
            adapter = new MangaAdapter(getActivity(), filteredSeries, R.layout.series_item_list, R.layout.series_item_list, false, false, null);
            adapter.setUseSecondLayout(true);
            gridView.setAdapter(adapter);
        }
        return rootView;

    }

    public void applyFilter(String criteria) {
        // A null criteria leaves the current grid untouched. An empty string yields an empty list
        // rather than every series.
        if (criteria != null) {
            filteredSeries = new ArrayList<SeriesSummary>();
            if (!"".equalsIgnoreCase(criteria)) {
                for (SeriesSummary s: allSeries) {
                    // Matching is a case-insensitive substring test, e.g. criteria "AB" matches a
                    // series named "xaby".
                    if (s.localeName.toLowerCase().contains(criteria.toLowerCase())) {
                        filteredSeries.add(s);
                    }
                }
            }
            // A fresh adapter is built around the new list, since filteredSeries now points to a
            // different list than the one the previous adapter holds.
            adapter = new MangaAdapter(getActivity(), filteredSeries, R.layout.series_item_list, R.layout.series_item_list, false, false, null);
            adapter.setUseSecondLayout(true);
            gridView.setAdapter(adapter);
        }

    }
}
