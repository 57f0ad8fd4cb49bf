/*
 * Binds SeriesItem rows for a GridListAdapter that can draw either grid or list layouts. getView
 * lets the parent create or reuse the row view, then keeps a per-row view holder in the parent's
 * holder slot, so the child views are looked up only once per view. Each bind sets the title font
 * and image, the new-chapter banner and, when enabled, a favorite toggle backed by add/remove
 * favorite tasks. A shared click listener reads the series from the frame's tag, logs an analytics
 * event, and opens the detail screen as an activity or inside a drawer.
 */
package com.obvovan.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovan.api.Network;
import com.obvovan.api.SeriesItem;
import com.obvovan.api.tasks.AddFavoritesTask;
import com.obvovan.api.tasks.RemoveFavoritesTask;
import com.obvovan.app.MangaApplication;
import com.obvovan.misc.FragmentDrawer;
import com.obvovan.seriesdetail.SeriesDetailActivity;
import com.obvovan.seriesdetail.SeriesDetailFragment;
import com.obvovan.track.GoogleAnalytics;
import com.obvovan.widget.GridListAdapter;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

/**
 * Adapter for Series
 */
public class SeriesAdapter extends GridListAdapter<SeriesItem> {
    /**
     * Used to load images, run the favorite tasks and start the detail activity.
     */
    private Context context;

    /**
     * Shared by every row, with fill-after set so the favorite icon keeps the end state of its
     * fade.
     */
    private Animation fadeIn;
    private Animation fadeOut;

    private boolean isShowFavorite;
    private boolean isShowBanner;
    /**
     * A null category turns off analytics tracking on click.
     */
    private String gaAction;
    private String gaCategory;
    /**
     * A null drawer makes a click start SeriesDetailActivity, and any other value shows the detail
     * fragment in the drawer.
     */
    private FragmentDrawer fragDrawer;
    /**
     * The same list given to the parent. getView indexes into it directly.
     */
    private ArrayList<SeriesItem> items;

    public SeriesAdapter(Context context, ArrayList<SeriesItem> items, int gridRes, int listRes,
            boolean showFavorite, boolean showBanner, FragmentDrawer drawer, String gaCat, String gaAction) {
        super(context, items, gridRes, listRes);
        this.context = context;
        this.items = items;

        fadeIn = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
        fadeIn.setFillAfter(true);

        fadeOut = AnimationUtils.loadAnimation(this.context, R.anim.fade_out);
        fadeOut.setFillAfter(true);

        isShowFavorite = showFavorite;
        isShowBanner = showBanner;
        fragDrawer = drawer;
        gaCategory = gaCat;
        this.gaAction = gaAction;
    }

    /**
     * The parent builds or recycles the row and stores a GridListViewHolder as its tag, which the
     * cast below depends on.
     */
    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // Positions past the end of items get the parent's view unbound. With 5 items, position 5
        // fails 5 > 4 and is returned as is.
        if (position > items.size() - 1) {
            return view;
        }

        SeriesItem item = items.get(position);
        GridListAdapter.GridListViewHolder parentHolder = (GridListAdapter.GridListViewHolder) view.getTag();
        SeriesItemViewHolder holder = (SeriesItemViewHolder) parentHolder.viewHolder;
        // The first bind of a view creates the holder. Recycled views reuse the one stored on the
        // parent holder.
        if (holder == null) {
            holder = new SeriesItemViewHolder(view);
            parentHolder.viewHolder = holder;
        }
        
        // The frame carries its current series so the shared click listener knows which item was
        // tapped, even after recycling.
        holder.view.setTag(item);
        // set the series to be the current one for the parent, use it when series
        // frame is clicked
        holder.view.setOnClickListener(seriesOnClickListener);

        if (isShowFavorite) {
            // The selected state mirrors the app's favorite set, and the click handler reads it to
            // choose between add and remove.
            if (MangaApplication.getApp(view.getContext()).isFavorite(item)) {
                holder.favoriteImage.setSelected(true);
            } else {
                holder.favoriteImage.setSelected(false);
            }
            holder.favoriteButton.setTag(item);
            holder.favoriteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View view) {
                    // Without a network connection only a toast is shown and no task runs.
                    if (!Network.isNetworkAvailable(view.getContext())) {
                        Toast.makeText(view.getContext(), view.getContext().getResources()
                                .getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Here view is the favorite button, so the icon is found among the button
                    // itself and its children.
                    ImageView favoriteImage = (ImageView) view.findViewById(R.id.favorites_image_L);

                    // A selected icon means the series is already a favorite, so it is removed
                    // with the fade-out. Otherwise it is added with the fade-in. Each task shows
                    // its message only on failure.
                    if (favoriteImage.isSelected()) {
                        RemoveFavoritesTask task = new RemoveFavoritesTask(context, (SeriesItem) view.getTag(),
                                favoriteImage, fadeOut) {
                            @Override
                            protected void onFinish(boolean isSuccess, String message) {
                                if (!isSuccess) {
                                    Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        task.execute();
                    } else {
                        AddFavoritesTask task = new AddFavoritesTask(context, (SeriesItem) view.getTag(),
                                favoriteImage, fadeIn) {
                            @Override
                            protected void onFinish(boolean isSuccess, String message) {
                                if (!isSuccess) {
                                    Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        task.execute();
                    }
                }
            });
        } else {
            // Favorites are fixed per adapter, so the button stays hidden on every row when they
            // are off.
            holder.favoriteButton.setVisibility(View.GONE);
        }
        // The banner view may be absent from a layout, so it is only set when found.
        if (holder.banner != null) {
            if (isShowBanner) {
                // A recycled view may have shown the banner, so it is hidden for a series with no
                // new chapter.
                if (item.hasNewChapter) {
                    holder.banner.setVisibility(View.VISIBLE);
                } else {
                    holder.banner.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.banner.setVisibility(View.INVISIBLE);
            }
        }

        if (items != null && position + 1 <= items.size()) {
            holder.title.setText(item.localeName);
            Typeface mediumFont = MangaApplication.getApp(holder.view.getContext()).getFontMedium();
            holder.title.setTypeface(mediumFont);
            
            // Load the series images into the view
            loadSeriesImages(item, holder);
        }

        return view;
    }

    /**
     * Load a series images into the view
     */
    private void loadSeriesImages(SeriesItem item, SeriesItemViewHolder holder) {
        // List mode shows the landscape image with the generic placeholder, and grid mode shows
        // the thumbnail with the manga placeholder. An empty URL skips the load call.
        if (context != null) {
            MangaApplication app = MangaApplication.getApp(context);
            if (isList) {
                if (!"".equalsIgnoreCase(item.getLocaleLandscapeImageUrl())) {
                    app.getImageLoader().displayImage(item.getLocaleLandscapeImageUrl(), holder.image, app.getImageOptionsWithPlaceholder());
                }
            } else {
                if (!"".equalsIgnoreCase(item.localeThumbUrl)) {
                    app.getImageLoader().displayImage(item.localeThumbUrl, holder.image, app.getImageOptionsWithMangaPlaceholder());
                }
            }
        }
    }
    
    /**
     * Caches the child views of one row. Its view field is the inner frame, which carries the
     * click listener and the series tag.
     */
    private static class SeriesItemViewHolder {
        View view;
        TextView title;
        ImageView image;
        ImageView favoriteImage;
        View favoriteButton;
        ImageView banner;

        SeriesItemViewHolder(View view) {
            this.view = view.findViewById(R.id.news_frame_L);
            title = (TextView) view.findViewById(R.id.tvcaption_L);
            image = (ImageView) view.findViewById(R.id.image_L);
            favoriteButton = view.findViewById(R.id.favorites_button_L);
            favoriteImage = (ImageView) view.findViewById(R.id.favorites_image_L);
            banner = (ImageView) view.findViewById(R.id.banner_new_chapter_L);
        }
    }

    private View.OnClickListener seriesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the series that getView put on the frame's tag.
            SeriesItem item = (SeriesItem) v.getTag();

            // GA tracking
            if ((gaCategory != null)) {
                // Sends the series name and publisher slug as the event's label fields.
                GoogleAnalytics.trackEvent(v.getContext(), gaCategory, gaAction, item.localeName,
                        item.publisherSlug);
            }

            if (fragDrawer == null) {
                Intent i = new Intent(context, SeriesDetailActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an
                // Activity.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("series_id", item.seriesId);
                context.startActivity(i);
            } else {
                // The detail fragment is opened with the series id and a second argument of 0.
                SeriesDetailFragment frag = SeriesDetailFragment.newInstance(item.seriesId, 0);
                fragDrawer.setDrawerFragment(frag);
                fragDrawer.openDrawer();
            }
        }
    };
}
