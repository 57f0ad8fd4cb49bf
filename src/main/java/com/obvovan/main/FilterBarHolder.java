/*
 * Holds a RecyclerView header row with a filter title and a grid/list mode toggle. A tap on the
 * button that is not selected switches the mode and tells the OnBindListener. Opening search
 * forces list mode. Closing search goes back to grid, unless the user picked a mode while
 * searching, which isOverridden records.
 */
package com.obvovan.main;

import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbenia.obvovan.R;

public class FilterBarHolder extends RecyclerView.ViewHolder {
    /**
     * Supplies the title text and typeface when the row is bound, and is told about every change
     * of mode.
     */
    public interface OnBindListener {
        String getFilterText();

        Typeface getTypeface();

        void toGrid();

        void toList();
    }

    private ImageView grid;
    private ImageView list;
    private TextView title;
    private OnBindListener listener;
    /**
     * True between onSearchOpen and onSearchClose.
     */
    private boolean isSearching = false;
    /**
     * Set when the user taps a mode button during search; reset to false on each onSearchOpen.
     */
    private boolean isOverridden;

    FilterBarHolder(View view) {
        super(view);
        title = (TextView) view.findViewById(R.id.filter_text);
        list = (ImageView) view.findViewById(R.id.button_list);
        grid = (ImageView) view.findViewById(R.id.button_grid);
        init();
    }

    void setOnBindListener(OnBindListener listener) {
        this.listener = listener;
    }

    private void init() {
        // Grid is the default selection; no listener is called here because none is set yet during
        // construction.
        grid.setSelected(true);
        list.setSelected(false);
        grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the mode that is already selected does nothing, so the listener is
                // never called twice for the same mode.
                if (!grid.isSelected()) {
                    toGrid();
                    if (isSearching) {
                        isOverridden = true;
                    }
                }
            }
        });

        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!list.isSelected()) {
                    toList();
                    if (isSearching) {
                        isOverridden = true;
                    }
                }
            }
        });
    }

    /**
     * Requires setOnBindListener to have been called first; a null filter text leaves the previous
     * title in place.
     */
    void onBind() {
        if (listener.getFilterText() != null) {
            title.setText(listener.getFilterText());
        }

        title.setTypeface(listener.getTypeface());
    }

    private void toGrid() {
        grid.setSelected(true);
        list.setSelected(false);
        // Before a listener is set, only the button selection changes.
        if (listener != null) {
            listener.toGrid();
        }
    }

    private void toList() {
        grid.setSelected(false);
        list.setSelected(true);
        if (listener != null) {
            listener.toList();
        }
    }

    void onSearchOpen() {
        isSearching = true;
        isOverridden = false;
        toList();
    }

    void onSearchClose() {
        isSearching = false;
        // Without a manual choice during search, the default grid mode is restored.
        if (!isOverridden) {
            toGrid();
        }
    }
}
