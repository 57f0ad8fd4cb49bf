/*
 * Shows one series as either a grid cell or a list row, choosing between two layouts that both
 * live inside the same item view. Each bind picks a layout from the host's mode and points the
 * active* fields at that layout's views, and the rest of bind and loadImage write only through
 * those fields. An ItemHost must be set with setHost before binding, because it supplies the
 * context, the mode, the favorites and banner toggles, the animations and an optional controller.
 * Tapping the item opens the series detail either as an activity or through the controller.
 * Tapping the heart runs an add or remove favorite task, chosen by the heart's selected state.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.api.SeriesSummary;
import app.library.tasks.AddFavoriteTask;
import app.library.tasks.RemoveFavoriteTask;
import app.listener.FragmentListener;
import app.seriesdetail.SeriesDetailFragment;

import com.obvovan.app.MangaApplication;
import com.obvovan.seriesdetail.SeriesDetailActivity;
import com.elbenia.obvovan.R;

public class SeriesViewHolder extends RecyclerView.ViewHolder {
    /**
     * The six active* fields always point into the same layout, either grid or list, as set by the
     * last showGrid or showList call. They stay null until the first bind that gets past the host
     * check.
     */
    private View activeView;
    private ImageView activeBanner;
    private TextView activeCaption;
    private ImageView activeImage;
    private View activeFavoritesButton;
    private ImageView activeFavoritesImage;
    private View listView;
    private ImageView listBanner;
    private TextView listCaption;
    private ImageView listImage;
    private View listFavoritesButton;
    private ImageView listFavoritesImage;
    private View gridView;
    private ImageView gridBanner;
    private TextView gridCaption;
    private ImageView gridImage;
    private View gridFavoritesButton;
    private ImageView gridFavoritesImage;
    /**
     * Set through setHost; bind does nothing while this is null.
     */
    private ItemHost host;

    /**
     * Looks up the views of both layouts once, so a recycled holder can switch modes on rebind
     * without inflating again.
     */
    public SeriesViewHolder(View itemView) {
        super(itemView);

        gridView = itemView.findViewById(R.id.grid_view);
        gridCaption = (TextView)itemView.findViewById(R.id.tvcaption_G);
        gridImage = (ImageView)itemView.findViewById(R.id.image_G);
        gridFavoritesButton = itemView.findViewById(R.id.favorites_button_G);
        gridFavoritesImage = (ImageView)itemView.findViewById(R.id.favorites_image_G);
        gridBanner = (ImageView)itemView.findViewById(R.id.banner_new_chapter_G);

        listView = itemView.findViewById(R.id.list_view);
        listCaption = (TextView)itemView.findViewById(R.id.tvcaption_L);
        listImage = (ImageView)itemView.findViewById(R.id.image_L);
        listFavoritesButton = itemView.findViewById(R.id.favorites_button_L);
        listFavoritesImage = (ImageView)itemView.findViewById(R.id.favorites_image_L);
        listBanner = (ImageView)itemView.findViewById(R.id.banner_new_chapter_L);

        // Hide list view by default.
        listView.setVisibility(View.GONE);
    }

    /**
     * Makes the grid the visible layout and repoints every active field at it. A field left
     * pointing at list views would send bind's writes to a hidden view.
     */
    private void showGrid(){
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        activeView = gridView;
        activeCaption = gridCaption;
        activeImage = gridImage;
        activeFavoritesButton = gridFavoritesButton;
        activeFavoritesImage = gridFavoritesImage;
        activeBanner = gridBanner;
    }

    /**
     * Mirror of showGrid for the list layout, with the same rule that all six active fields move
     * together.
     */
    private void showList(){
        listView.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);
        activeView = listView;
        activeCaption = listCaption;
        activeImage = listImage;
        activeFavoritesButton = listFavoritesButton;
        activeFavoritesImage = listFavoritesImage;
        activeBanner = listBanner;
    }

    public void setHost(ItemHost host){
        this.host = host;
    }

    /**
     * The mode is resolved again on every call, because a recycled holder may last have been bound
     * in the other mode.
     */
    public void bind(final SeriesSummary item){
        if(host == null) {
            return;
        }
        if(host.isListMode()){
            showList();
        }
        else{
            showGrid();
        }

        // The click listener reads the series back from this tag instead of from the bind
        // argument.
        activeView.setTag(item);
        activeCaption.setText(item.localeName);
        activeCaption.setTypeface(MangaApplication.from(itemView.getContext()).getSemiboldFont());
        activeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeriesSummary item = (SeriesSummary) view.getTag();
                // With no controller the detail opens as a new activity. FLAG_ACTIVITY_NEW_TASK
                // lets startActivity succeed even when the host context is not an Activity.
                if(host.getController() == null) {
                    Intent intent = new Intent(host.getContext(), SeriesDetailActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("series_id", item.seriesId);
                    host.getContext().startActivity(intent);
                }
                else {
                    // With a controller the detail is shown as a fragment, and the drawer is then
                    // opened.
                    SeriesDetailFragment fragment = SeriesDetailFragment.newInstance(item.seriesId, 0);
                    host.getController().handleFragment(fragment);
                    host.getController().openDrawer();
                }
            }
        });

        MangaApplication application = MangaApplication.from(host.getContext());
        if(host.isFavoritesEnabled()) {
            // The heart's selected state mirrors application.isFavorite, and the click handler
            // below reads that same state to decide between remove and add.
            activeFavoritesImage.setSelected(application.isFavorite(item));
            activeFavoritesButton.setTag(item);
            activeFavoritesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // When offline, the handler shows a toast and returns before either task
                    // starts, so the heart state stays as it was.
                    if (!ApiClient.isNetworkAvailable(view.getContext())) {
                        Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The heart image is looked up inside the tapped button view, not through the
                    // active fields.
                    ImageView favoritesImage = (ImageView) view.findViewById(R.id.favorites_image);
                    // If Item is already favorites, remove  else add to favorites
                    if (favoritesImage.isSelected()) {
                        // Removing a favorite passes the hide animation, and adding one passes the
                        // show animation. Failures only show the returned message.
                        new RemoveFavoriteTask(host.getContext(), (SeriesSummary) view.getTag(), favoritesImage, host.getHideAnimation()) {
                            @Override
                            public void onComplete(boolean success, String message) {
                                if (!success) {
                                    Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.execute();
                    } else {
                        new AddFavoriteTask(host.getContext(), (SeriesSummary) view.getTag(), favoritesImage, host.getShowAnimation()) {
                            @Override
                            public void onComplete(boolean success, String message) {
                                if (!success) {
                                    Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.execute();
                    }
                }
            });
        }
        else{
            // When favorites are disabled for this host, the heart button is removed from the
            // layout.
            activeFavoritesButton.setVisibility(View.GONE);
        }

        // If banner is enabled and item has already new chapter then show banner.
        if(activeBanner != null) {
            // INVISIBLE rather than GONE keeps the banner's space in the layout. The banner shows
            // only when both the host toggle and item.hasNewChapter are true.
            activeBanner.setVisibility(host.isBannerEnabled() && item.hasNewChapter ? View.VISIBLE : View.INVISIBLE);
        }
        loadImage(item, application);

    }

    /**
     * List mode loads the landscape URL with the default display options, and grid mode loads the
     * thumbnail URL with the cover options. An empty URL skips the load, and nothing loads when
     * the host has no context.
     */
    private void loadImage(SeriesSummary item, MangaApplication application){
        // Load image.
        if (host.getContext() != null) {
            if(host.isListMode()){
                if (!"".equalsIgnoreCase(item.getLocaleLandscapeImageUrl())) {
                    application.getImageLoader().displayImage(item.getLocaleLandscapeImageUrl(), activeImage, application.getDefaultOptions());
                }
            }
            else {
                if (!"".equalsIgnoreCase(item.localeThumbUrl)) {
                    application.getImageLoader().displayImage(item.localeThumbUrl, activeImage, application.getCoverOptions());
                }
            }
        }

    }

    /**
     * Everything the holder needs from the screen that owns the list.
     */
    public interface ItemHost{
        Context getContext();
        Animation getHideAnimation();
        Animation getShowAnimation();
        boolean isListMode();
        boolean isFavoritesEnabled();
        boolean isBannerEnabled();
        /**
         * A null controller makes taps open SeriesDetailActivity instead of a fragment.
         */
        FragmentListener getController();
    }
}
