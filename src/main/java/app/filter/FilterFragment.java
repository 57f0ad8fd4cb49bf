/*
 * Shows one level of a filter tree as a list. Tapping a leaf item, one with no sub-filters, starts
 * FilterResultsActivity with the item's slug and title. Tapping a branch builds a new
 * FilterFragment for its sub-filters. On a tablet drawer host that fragment goes to the host,
 * which then opens its drawer; otherwise it is added over the current frame on the back stack. The
 * list arrives through arguments and is carried across recreation by onSaveInstanceState.
 */
package app.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.FilterItem;
import app.base.BaseFragment;
import app.listener.FragmentListener;

import androidx.fragment.app.FragmentTransaction;

import com.obvovan.app.MangaApplication;
import com.obvovan.filter.FilterResultsActivity;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class FilterFragment extends BaseFragment {
    /**
     * The current tree level; it is read by the click listener and handed to the adapter.
     */
    public ArrayList<FilterItem> filters;

    public static FilterFragment newInstance(ArrayList<FilterItem> args) {
        FilterFragment f = new FilterFragment();
        Bundle bundle = new Bundle();
        // The "filter_item" key written here is the one onCreate reads from the arguments on first
        // creation.
        bundle.putParcelableArrayList("filter_item", args);
        f.setArguments(bundle);
        return f;
    }

    /**
     * On recreation the list comes from the saved "filter_fragment" bundle written in
     * onSaveInstanceState, not from the arguments; that bundle must always be saved or getBundle
     * returns null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            filters = getArguments().getParcelableArrayList("filter_item");
        } else {
            Bundle b = savedInstanceState.getBundle("filter_fragment");
            filters = b.getParcelableArrayList("filter_item");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            Bundle fragment_state = new Bundle();
            // The list is nested in its own bundle under "filter_fragment", the key onCreate looks
            // up on recreation.
            fragment_state.putParcelableArrayList("filter_item", filters);
            outState.putBundle("filter_fragment", fragment_state);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filter, container, false);
       (( TextView ) rootView.findViewById( R.id.titleText )).setTypeface(
                                    MangaApplication.from( this.getActivity() ).getIntroFont() );
        ListView filterList = (ListView) rootView.findViewById(R.id.filter_list);
        // The adapter is built even when filters is null; it is only attached below, so a null
        // list leaves the ListView empty.
        FilterAdapter adapter = new FilterAdapter(getActivity(), filters);

        if (filters != null) {

            filterList.setAdapter(adapter);

            filterList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id) {

                    // The position maps straight onto filters because the adapter wraps that same
                    // list.
                    FilterItem item = filters.get(position);
                    if (item.subFilters.size() == 0) {
                        Intent i = new Intent( getActivity(),
                                                FilterResultsActivity.class );
                        i.putExtra("filter_slug", item.slug);
                        i.putExtra("filter_title", item.title);
                        FilterFragment.this.startActivity(i);
                        // Passing 0 for both animations suppresses the window transition for the
                        // results screen.
                        getActivity().overridePendingTransition(0, 0);
                    } else {
                        // Each branch tap creates a fresh fragment for the next level down,
                        // reusing newInstance so the sub-list travels in the arguments.
                        FilterFragment fragment = newInstance(item.subFilters);
                        // hasDrawerHost is true only when the activity implements FragmentListener
                        // and reports itself as a tablet.
                        if ( hasDrawerHost() ) {
                            FragmentListener host = getDrawerHost();
                            host.handleFragment(fragment);
                            host.openDrawer();
                        } else {
                            FragmentTransaction transaction =
                                             FilterFragment.this.getFragmentManager().beginTransaction();
                            // add rather than replace leaves the parent level in place underneath
                            // the new one.
                            transaction.add( R.id.fragmentactivity_frame,
                                                fragment );
                            // The back stack entry lets the back key pop just this sub-level,
                            // returning to the parent list.
                            transaction.addToBackStack( null );
                            transaction.commit();
                        }
                    }
                }
            } );
        }
        return rootView;
    }
}
