/*
 * Binds a list of FilterItem objects to rows of the list_item_filter layout, showing each title in
 * the app's semibold font. A row shows an arrow only when its item has sub-filters. Recycled rows
 * reuse a ViewHolder kept in the view's tag, so findViewById runs once per inflated row.
 */
package app.filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.api.FilterItem;

import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

import java.util.List;

public class FilterAdapter extends ArrayAdapter<FilterItem> {
	public static class ViewHolder {
		public TextView nameView;
		public View arrowView;
	}

	/**
	 * The same list given to the superclass, so positions passed to getView index it directly.
	 */
	public List<FilterItem> items;

	public FilterAdapter(Context context,
                         List<FilterItem> list) {
		super(context, R.layout.list_item_filter, list);
		items = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// holder stays null for a freshly inflated row and for a recycled row that somehow lacks a
		// tag; both cases build a new holder below.
		FilterAdapter.ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.list_item_filter, null);
		} else {
			holder = (FilterAdapter.ViewHolder) convertView.getTag();
		}
		if (holder == null) {
			holder = new FilterAdapter.ViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.filter_name);
			holder.arrowView = convertView.findViewById(R.id.subfilter_arrow);
			convertView.setTag(holder);
		}
		FilterItem item = items.get(position);
		holder.nameView.setText(item.title);
		holder.nameView.setTypeface(MangaApplication.from(convertView.getContext()).getSemiboldFont());

        // INVISIBLE rather than GONE keeps the arrow's space, so titles line up whether or not a
        // row has sub-filters.
        if (item.subFilters.size() == 0) {
            holder.arrowView.setVisibility(View.INVISIBLE);
        } else {
            holder.arrowView.setVisibility(View.VISIBLE);
        }

		return convertView;
	}

}
