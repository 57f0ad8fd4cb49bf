/*
 * A RecyclerView adapter that lists series items, optionally preceded by up to two header rows: a
 * pager row and a filter bar row. Each header exists only when its bind listener passed to the
 * constructor is non-null. Row count, view type and item lookup all work out the header offset
 * from those two listeners, so the three methods must stay in step. The two header holders are
 * built once, cached and returned again on later creates, and the getters expose those cached
 * instances. Each bind hands the holder its listener before calling its onBind.
 */
package com.obvovan.main;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.obvovan.api.SeriesItem;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class SeriesViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Header order is fixed: the pager row comes first, then the filter row, then the items.
	 */
	private static final int TYPE_AUTO_NEXT_VIEW_PAGER = 0;
	private static final int TYPE_FILTER = 1;
	private static final int TYPE_ITEM = 2;

	/**
	 * The caller's list is stored by reference, so add and remove change that list, and getSeries
	 * returns the same object.
	 */
	private ArrayList<SeriesItem> dataSet;
	private AutoNextViewPagerHolder autoNextViewPagerHolder;
	private FilterBarHolder filterBarHolder;

	private SeriesViewHolder.OnBindListener seriesViewOnBindListener;
	private AutoNextViewPagerHolder.OnBindListener autoNextViewPagerOnBindListener;
	private FilterBarHolder.OnBindListener filterBarOnBindListener;

	public SeriesViewAdapter(final ArrayList<SeriesItem> dataSet, final AutoNextViewPagerHolder.OnBindListener autoNextViewPagerOnBindListener, FilterBarHolder.OnBindListener filterBarOnBindListener, SeriesViewHolder.OnBindListener seriesViewOnBindListener) {
		this.dataSet = dataSet;
		this.seriesViewOnBindListener = seriesViewOnBindListener;
		this.autoNextViewPagerOnBindListener = autoNextViewPagerOnBindListener;
		this.filterBarOnBindListener = filterBarOnBindListener;
	}

	AutoNextViewPagerHolder getAutoNextViewPagerHolder() {
		return autoNextViewPagerHolder;
	}

	FilterBarHolder getFilterBarHolder() {
		return filterBarHolder;
	}

	/**
	 * The location is an index into the data set; the header rows (the row count less the items)
	 * are added to it for notifyItemInserted.
	 */
	public void add(int location, final SeriesItem item) {
		dataSet.add(location, item);
		// Worked example with both headers: after inserting at location 2 the data set holds 5
		// items and getItemCount is 7, so the adapter position is 2 + 7 - 5 = 4.
		notifyItemInserted(location + getItemCount() - dataSet.size());
	}

	/**
	 * The position comes from the data set, so the header rows that come before the items in the
	 * adapter are added to it; an item not in the list is ignored.
	 */
	public void remove(final SeriesItem item) {
		int position = dataSet.indexOf(item);
		if (position < 0) {
			return;
		}
		dataSet.remove(position);
		// The header count is taken after the removal. Example with one header and 4 items left:
		// index 1 maps to 1 + 5 - 4 = 2.
		notifyItemRemoved(position + getItemCount() - dataSet.size());
	}

	ArrayList<SeriesItem> getSeries() {
		return dataSet;
	}

	/**
	 * A null list is allowed; getItemCount then counts only the header rows.
	 */
	public void setSeries(final ArrayList<SeriesItem> dataSet) {
		this.dataSet = dataSet;
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder;
		if (viewType == TYPE_ITEM) {
			holder = new SeriesViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.series_item, parent, false));
		} else if (viewType == TYPE_AUTO_NEXT_VIEW_PAGER) {
			// The first pager holder built is reused for later creates of this type, so
			// getAutoNextViewPagerHolder returns the instance handed to the RecyclerView.
			if (autoNextViewPagerHolder == null) {
				autoNextViewPagerHolder = new AutoNextViewPagerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_next_view_pager, parent, false));
			}
			holder = autoNextViewPagerHolder;
		} else if (viewType == TYPE_FILTER) {
			if (filterBarHolder == null) {
				filterBarHolder = new FilterBarHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_bar, parent, false));
			}
			holder = filterBarHolder;
		} else {
			// getItemViewType only returns the three constants, so this branch is reached only by
			// an unknown type.
			throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The listener is set on each bind because onBind reads it.
		if (holder instanceof SeriesViewHolder) {
			((SeriesViewHolder) holder).setOnBindListener(seriesViewOnBindListener);
			((SeriesViewHolder) holder).onBind(getItem(position));
		} else if (holder instanceof FilterBarHolder) {
			((FilterBarHolder) holder).setOnBindListener(filterBarOnBindListener);
			((FilterBarHolder) holder).onBind();
		} else if (holder instanceof AutoNextViewPagerHolder) {
			((AutoNextViewPagerHolder) holder).setOnBindListener(autoNextViewPagerOnBindListener);
			((AutoNextViewPagerHolder) holder).onBind();
		}
	}

	@Override
	public int getItemViewType(int position) {
		int type;
		// Example: with both listeners, position 0 is the pager, 1 is the filter and 2 onward are
		// items. With only the filter listener, position 0 is the filter. With neither listener,
		// every row is an item.
		if (autoNextViewPagerOnBindListener != null) {
			if (position == 0) {
				type = TYPE_AUTO_NEXT_VIEW_PAGER;
			} else if (filterBarOnBindListener != null && position == 1) {
				type = TYPE_FILTER;
			} else {
				type = TYPE_ITEM;
			}
		} else if (filterBarOnBindListener != null && position == 0) {
			type = TYPE_FILTER;
		} else {
			type = TYPE_ITEM;
		}
		return type;
	}

	@Override
	public int getItemCount() {
		// The count is the header rows plus the items; a null data set counts as zero items.
		int count = 0;
		if (autoNextViewPagerOnBindListener != null) {
			count++;
		}
		if (filterBarOnBindListener != null) {
			count++;
		}
		if (dataSet != null) {
			count += dataSet.size();
		}
		return count;
	}

	private SeriesItem getItem(int position) {
		// Example with both headers: adapter position 2 gives offset 2, which maps to data set
		// index 0.
		int offset = 0;
		if (autoNextViewPagerOnBindListener != null) {
			offset++;
		}
		if (filterBarOnBindListener != null) {
			offset++;
		}
		return dataSet.get(position - offset);
	}
}
