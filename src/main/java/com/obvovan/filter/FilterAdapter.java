/*
 * Binds a list of FilterItem entries to rows inflated from list_item_filter, reusing recycled rows
 * through a view holder kept in the row's tag. Each row shows the item title in the app's semibold
 * font, and shows an arrow only when the item has sub-filters.
 */
package com.obvovan.filter;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvovan.api.FilterItem;
import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

import java.util.List;

class FilterAdapter extends ArrayAdapter<FilterItem>
{
	/**
	 * This is the same list handed to the superclass, and getView reads each row's item from it by
	 * position.
	 */
	private List<FilterItem> items;

	FilterAdapter(Context context, List<FilterItem> items)
	{
		super(context, R.layout.list_item_filter, items);
		this.items = items;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		FilterItemViewHolder holder = null;
		if(convertView == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.list_item_filter, null);
		}
		else
		{
			holder = (FilterItemViewHolder)convertView.getTag();
		}
		// The holder is null both for a freshly inflated row and for a recycled row that has no
		// tag, so either case builds and attaches a holder once.
		if(holder == null)
		{
			holder = new FilterItemViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.filter_name);
			holder.subFilterArrow = convertView.findViewById(R.id.subfilter_arrow);
			convertView.setTag(holder);
		}
		FilterItem item = items.get(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(MangaApplication.from(convertView.getContext()).getSemiboldFont());
		if(item.subFilters.size() == 0)
		{
			// INVISIBLE rather than GONE keeps the arrow's space, so titles line up whether or not
			// an item has sub-filters.
			holder.subFilterArrow.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.subFilterArrow.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private static class FilterItemViewHolder
	{
		TextView title;
		View subFilterArrow;
	}
}
