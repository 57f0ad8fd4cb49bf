package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.api.SeriesSummary;

import com.elbenia.obvovan.R;

import java.util.ArrayList;

/**
 * Represents a ui adapter considering a series or featured item which
 * will appear under one view with different types.
 */
public class SeriesGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * When non-null, a featured row is added at position 0.
     */
    public SeriesFeaturedHolder.FeaturedHost featuredListener;

    /**
     * Series item host
     */
    public SeriesViewHolder.ItemHost seriesItemListener;

    /**
     * Points to featured holder for updates
     */
    public SeriesFeaturedHolder featuredHolder;

    /**
     * Manga item datasource
     */
    public ArrayList<SeriesSummary> items;

    /**
     * Reference to the header view
     */
    public FilterViewHolder filterBarHolder;

    /**
     * Filter header listener
     */
    public FilterViewHolder.FilterListener filterListener;

    /**
     * Creates an adapter with series items and featured header with optional toggle for filter bar
     * with listeners provided by the hosting view. A featured header will be display if the featureListener
     * is not null and the filter will be displayed if the filterListener is not null.
     * @param itemList  Manga datasource
     * @param featuredListener  Contains listener methods for featured pager
     * @param filterListener  Provides methods to manage filter bar ui.
     * @param itemListener  Host for the series items
     */
    public SeriesGridAdapter(ArrayList<SeriesSummary> itemList, SeriesFeaturedHolder.FeaturedHost featuredListener,
                             FilterViewHolder.FilterListener filterListener, SeriesViewHolder.ItemHost itemListener) {
        items = itemList;
        this.seriesItemListener = itemListener;
        this.featuredListener = featuredListener;
        this.filterListener = filterListener;
    }

    /**
     * Updates the series list and refresh ui.
     * @param items  Series list datasource
     */
    public void setItems(ArrayList<SeriesSummary> items) {
        // Replaces the whole list and rebinds every row. Passing null leaves only the header rows.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view;
        if(viewType == SERIES_LAYOUT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.series_item, parent, false);
            viewHolder = new SeriesViewHolder(view);
        } else if(viewType == FEATURED_LAYOUT) {
            // The featured and filter holders are created once and reused, so the getters always
            // return that single instance. Both stay null until the list first asks for that view
            // type.
            if(featuredHolder == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.auto_next_view_pager, parent, false);
                featuredHolder = new SeriesFeaturedHolder(view);
            }
            viewHolder = featuredHolder;
        } else if(viewType == FILTER_LAYOUT) {
            if(filterBarHolder == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_bar, parent, false);
                filterBarHolder = new FilterViewHolder(view);
            }
            viewHolder = filterBarHolder;
        } else {
            // Only the three layout constants are valid view types.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return viewHolder;
    }

    /**
     * Keeps track of the top, filter and series sections of the ui in order.
     * @param position  position of current row
     * @return series item
     */
    public final SeriesSummary getItemAt(final int position) {
        // Subtracts the header rows. With both headers present, position 2 maps to items.get(0).
        int pos = 0;
        if(featuredListener != null) {
            pos++;
        }
        if(filterListener != null) {
            pos++;
        }
        return items.get(position - pos);
    }

    public SeriesFeaturedHolder getFeaturedHolder() {
        return featuredHolder;
    }

    public FilterViewHolder getFilterBarHolder() {
        return filterBarHolder;
    }

    public ArrayList<SeriesSummary> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // Header rows are counted even when items is null or empty.
        int size = 0;
        if(featuredListener != null) {
            size++;
        }
        if(filterListener != null) {
            size++;
        }
        if(items != null) {
            size += items.size();
        }
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(holder instanceof SeriesViewHolder) {
            ((SeriesViewHolder)holder).setHost(seriesItemListener);
            ((SeriesViewHolder)holder).bind(getItemAt(position));
        } else if(holder instanceof FilterViewHolder) {
            ((FilterViewHolder)holder).setListener(filterListener);
            ((FilterViewHolder)holder).bindFilter();
        } else if(holder instanceof SeriesFeaturedHolder) {
            ((SeriesFeaturedHolder)holder).setHost(featuredListener);
            ((SeriesFeaturedHolder)holder).bind();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Row order is featured, then filter bar, then series. Each header exists only when its
        // listener is non-null.
        int type = SERIES_LAYOUT;
        if(featuredListener != null) {
            if(position == 0) {
                type = FEATURED_LAYOUT;
            } else if(filterListener != null && position == 1) {
                type = FILTER_LAYOUT;
            }
        } else if(filterListener != null && position == 0) {
            type = FILTER_LAYOUT;
        }
        return type;
    }

    private static final int SERIES_LAYOUT = 2;
    private static final int FILTER_LAYOUT = 1;
    private static final int FEATURED_LAYOUT = 0;
}
