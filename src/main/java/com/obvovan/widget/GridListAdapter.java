/*
 * Adapter base that builds each row from one of two layout resources, chosen by the isList flag.
 * Each new row is tagged with a GridListViewHolder that records which layout it came from. getView
 * reuses a recycled row only when that tag matches the current mode, and inflates a fresh row
 * otherwise. The returned row carries no item data.
 */
package com.obvovan.widget;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

// 泛型类，继承自 ArrayAdapter<T>
public abstract class GridListAdapter<T> extends ArrayAdapter<T> {

    protected boolean isList; //是列表，还是网格模式
    private int gridRes;//网格布局ID
    private int listRes;//列表布局ID
    // Assigned for every constructor, as soon as ArrayAdapter holds the context.
    private LayoutInflater inflater = (LayoutInflater) getContext() //获取填充服务
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    //ArrayAdapter<T> 的构造方法，根据传入参数的不同，可以涵盖各种情况
	public GridListAdapter(Context context, int resource) {
		super(context, resource);
		// With only one layout given, grid and list modes inflate the same resource.
		gridRes = listRes = resource;
	}

	public GridListAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
		gridRes = listRes = resource;
	}

	public GridListAdapter(Context context, int resource, T[] objects) {
		super(context, resource, objects);
		gridRes = listRes = resource;
	}

	public GridListAdapter(Context context, int resource,
			int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
		gridRes = listRes = resource;
	}

	/**
	 * Reached only through the constructor below, which assigns both layout IDs after this
	 * returns.
	 */
	private GridListAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	public GridListAdapter(Context context, int resource,
			int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		gridRes = listRes = resource;
	}
    //传递 遍历的数据源，网格布局ID，列表布局ID
	public GridListAdapter(Context context,List<T> data,
			int gridRes, int listRes) {
		// gridRes also serves as ArrayAdapter's own resource ID, while listRes is kept only by
		// this class.
		this(context, gridRes, data);
		this.gridRes = gridRes;
		this.listRes = listRes;
	}

    @NonNull
    @Override //重写getView方法
	public View getView(int position, View convertView, ViewGroup parent) {
		//如果convertView为null，则需要重新去加载资源布局
        //否则就复用，提高性能
		if (convertView == null) {
			// attachToRoot is false so the parent AdapterView adds the row itself; the holder's
			// mode lets a later reuse detect a switch.
			if (this.isList) {
                //系统服务去填充该资源布局
				convertView = inflater.inflate(listRes, parent, false);
				GridListViewHolder viewHolder = new GridListViewHolder();
				viewHolder.isList = true;
				convertView.setTag(viewHolder);
			} else {
                //系统服务去填充该资源布局
				convertView = inflater.inflate(gridRes, parent, false);
				GridListViewHolder viewHolder = new GridListViewHolder();
				viewHolder.isList = false;
				convertView.setTag(viewHolder);
			}
		} else {
			//如果有资源布局，判断当前模式是否发生改变，若改变就要重新去填充布局
			if (this.isList) {
				// The cast assumes getView set this tag. Example: after setIsList(true), a
				// recycled grid row has holder.isList false, so a list row is inflated in its
				// place.
				GridListViewHolder viewHolder = (GridListViewHolder) convertView
						.getTag();
				if (!viewHolder.isList) {
					convertView = inflater.inflate(listRes, parent, false);
					viewHolder = new GridListViewHolder();
					viewHolder.isList = true;
					convertView.setTag(viewHolder);
				}
			}

			if (!this.isList) {
				GridListViewHolder viewHolder = (GridListViewHolder) convertView
						.getTag();
				if (viewHolder.isList) {
					convertView = inflater.inflate(gridRes, parent, false);
					viewHolder = new GridListViewHolder();
					viewHolder.isList = false;
					convertView.setTag(viewHolder);
				}
			}
		}

		// The row matches the current mode's layout but is not yet bound to the item at position.
		return convertView;
	}

	public boolean getIsList() {
		return this.isList;
	}

	public void setIsList(boolean isList) {
		// setIsList does not refresh the adapter; visible rows change only when getView runs for
		// them again.
		this.isList = isList;
	}

	public static class GridListViewHolder {
		/**
		 * Records the layout this row was inflated from.
		 */
		boolean isList;
        /**
         * Free slot for a subclass's per-row holder; this class never reads or writes it.
         */
        public Object viewHolder;
        protected GridListViewHolder(){}
	}
}
