package com.obvovan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import app.ui.adapter.DualLayoutAdapter;

public class GridListView extends GridView {

    public int columns;

    public GridListView(Context context) {
        super(context);
        init();
    }

    public GridListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GridListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public final void init() {
        // 2 only where the grid's constructor set no count; it normally sets the layout's.
        if (columns == 0)
            columns = 2;
    }

    /**
     * A single column switches the adapter to its second layout; any other count uses the first.
     * The cast requires the adapter to be a DualLayoutAdapter.
     */
    public final void updateAdapterColumnMode() {
        if (getAdapter() != null)
            if (this.getNumColumns() == 1)
                ((DualLayoutAdapter) this.getAdapter()).setUseSecondLayout(true);
            else
                ((DualLayoutAdapter) this.getAdapter()).setUseSecondLayout(false);
    }

    @Override
    public int getNumColumns() {
        // Returns the locally stored count, which the grid's constructor sets from the layout.
        return columns;
    }

    @Override
    public void setNumColumns(int columns) {
        // The raw value is stored, so auto-fit (negative) keeps the grid layout.
        this.columns = columns;
        // The adapter mode is updated before the grid applies the new count so the layout choice
        // matches on the next layout pass.
        updateAdapterColumnMode();
        super.setNumColumns(columns);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Reapplies the layout mode for the new adapter, since the column count may have been set
        // before any adapter existed.
        updateAdapterColumnMode();
    }
}
