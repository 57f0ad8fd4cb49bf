/*
 * Shows one level of a filter tree as a list and navigates on tap. A leaf item opens
 * FilterResultsActivity with its slug and title, while an item with sub-filters opens a new
 * FilterFragment for those children. On first start the items come from the creation arguments;
 * after recreation they come from a nested bundle under BUNDLE_NAME, which onSaveInstanceState
 * writes. Nested levels go into the drawer when one exists, and otherwise onto the back stack.
 */
package com.obvovan.filter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvovan.api.FilterItem;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.misc.FragmentDrawer;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class FilterFragment extends BaseFragment
{
	static final String BUNDLE_NAME = "filter_fragment";
	/**
	 * Holds this level's filter entries. It is null when the fragment was built with the
	 * no-argument factory, and in that case onCreateView leaves the list without an adapter.
	 */
	ArrayList<FilterItem> items;

	public static FilterFragment newInstance()
	{
		FilterFragment frag = new FilterFragment();

		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	public static FilterFragment newInstance(ArrayList<FilterItem> items)
	{
		FilterFragment frag = new FilterFragment();

		Bundle args = new Bundle();
		args.putParcelableArrayList("filter_item", items);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
		{
			items = getArguments().getParcelableArrayList("filter_item");
		}
		else
		{
			Bundle bundle = savedInstanceState.getBundle(BUNDLE_NAME);
			items = bundle.getParcelableArrayList("filter_item");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mMainView = inflater.inflate(R.layout.fragment_filter, container, false);

		TextView title = (TextView) mMainView.findViewById(R.id.titleText);
		title.setTypeface(MangaApplication.from(getActivity()).getIntroFont());

		ListView listview = (ListView) mMainView.findViewById(R.id.filter_list);
		FilterAdapter adapter = new FilterAdapter(getActivity(), items);

		if (items != null)
		{
			listview.setAdapter(adapter);

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
				{
					FilterItem item = items.get(i);
					if (item.subFilters.size() == 0)
					{
						Intent intent = new Intent(getActivity(), FilterResultsActivity.class);
						intent.putExtra("filter_slug", item.slug);
						intent.putExtra("filter_title", item.title);
						startActivity(intent);
						// Zero enter and exit animations make the results screen appear without a
						// transition.
						getActivity().overridePendingTransition(0, 0);
					}
					else
					{
						FilterFragment fragment = FilterFragment.newInstance(item.subFilters);
						if (hasFragmentDrawer())
						{
							FragmentDrawer drawer = getFragmentDrawer();
							drawer.setDrawerFragment(fragment);
							drawer.openDrawer();
						}
						else
						{
							// Using add together with addToBackStack keeps this level beneath the
							// new one, so Back pops back to it.
							getFragmentManager().beginTransaction()
									.add(R.id.fragmentactivity_frame, fragment)
									.addToBackStack(null)
									.commit();
						}
					}
				}
			});
		}
		return mMainView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("filter_item", items);
			outState.putBundle(BUNDLE_NAME, bundle);
		}
	}

	/**
	 * Casts each Parcelable to FilterItem in order, using the array length as the initial
	 * capacity. A null array gives null, and an element of another type throws ClassCastException.
	 */
	public ArrayList<FilterItem> fromParcelableArray(Parcelable[] list)
	{
		ArrayList<FilterItem> array;
		if (list == null)
		{
			array = null;
		}
		else
		{
			array = new ArrayList<FilterItem>(list.length);

			for (Parcelable aList : list)
			{
				array.add((FilterItem) aList);
			}
		}
		return array;
	}
}
