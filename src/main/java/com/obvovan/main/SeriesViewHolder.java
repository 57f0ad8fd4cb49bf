/*
 * A row holder for one series that inflates a grid layout and a list layout together, shows one of
 * them on each bind, and points a shared set of fields at the shown layout's widgets. The listener
 * supplies the mode, the context, analytics labels, an optional drawer, the fade animations and
 * the banner and favorite switches. onBind does nothing until setOnBindListener has been called. A
 * tap on the row opens the series detail, either in the drawer or in a new activity. The favorite
 * button starts an add or remove task, chosen by the image's selected state. Cover images load
 * through the application's image loader.
 */
package com.obvovan.main;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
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
import com.elbenia.obvovan.R;

public class SeriesViewHolder extends RecyclerView.ViewHolder {

	/**
	 * The listener is read on every bind and again inside the click handlers, so its answers can
	 * change between calls.
	 */
	public interface OnBindListener {
		public boolean isList();

		public Context getContext();

		public String getGaCategory();

		public String getGaAction();

		public FragmentDrawer getFragDrawer();

		public Animation getFadeIn();

		public Animation getFadeOut();

		public boolean isShowBanner();

		public boolean isShowFavorite();
	}

	// grid view members
	private View gridView;
	private TextView titleG;
	private ImageView imageG;
	private View favoriteButtonG;
	private ImageView favoriteImageG;
	private ImageView bannerG;
	// list view members
	private View listView;
	private TextView titleL;
	private ImageView imageL;
	private View favoriteButtonL;
	private ImageView favoriteImageL;
	private ImageView bannerL;

	/**
	 * These fields alias either the grid widgets or the list widgets; they stay null until useList
	 * or useGrid runs in onBind.
	 */
	private View view;
	private TextView title;
	private ImageView image;
	private View favoriteButton;
	private ImageView favoriteImage;
	private ImageView banner;

	private OnBindListener listener;

	SeriesViewHolder(View view) {
		super(view);
		gridView = view.findViewById(R.id.grid_view);
		titleG = (TextView) view.findViewById(R.id.tvcaption_G);
		imageG = (ImageView) view.findViewById(R.id.image_G);
		favoriteButtonG = view.findViewById(R.id.favorites_button_G);
		favoriteImageG = (ImageView) view.findViewById(R.id.favorites_image_G);
		bannerG = (ImageView) view.findViewById(R.id.banner_new_chapter_G);
		listView = view.findViewById(R.id.list_view);
		titleL = (TextView) view.findViewById(R.id.tvcaption_L);
		imageL = (ImageView) view.findViewById(R.id.image_L);
		favoriteButtonL = view.findViewById(R.id.favorites_button_L);
		favoriteImageL = (ImageView) view.findViewById(R.id.favorites_image_L);
		bannerL = (ImageView) view.findViewById(R.id.banner_new_chapter_L);

		// The grid layout is the visible one until the first bind picks a mode.
		listView.setVisibility(View.GONE);
	}

	void setOnBindListener(final SeriesViewHolder.OnBindListener listener) {
		this.listener = listener;
	}

	/**
	 * This must run before any of the aliased fields are used, because it hides one layout and
	 * repoints every shared field at the other layout's widgets.
	 */
	private void useList() {
		listView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);

		view = listView;
		title = titleL;
		image = imageL;
		favoriteButton = favoriteButtonL;
		favoriteImage = favoriteImageL;
		banner = bannerL;
	}

	private void useGrid() {
		listView.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);

		view = gridView;
		title = titleG;
		image = imageG;
		favoriteButton = favoriteButtonG;
		favoriteImage = favoriteImageG;
		banner = bannerG;
	}

	void onBind(SeriesItem item) {
		if (listener != null) {
			if (listener.isList()) {
				useList();
			} else {
				useGrid();
			}

			// The item is stored in the tag, and the click handler reads it back from there when
			// tapped.
			view.setTag(item);
			title.setText(item.localeName);
			title.setTypeface(MangaApplication.getApp(itemView.getContext()).getFontMedium());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SeriesItem item = (SeriesItem) v.getTag();
					// The analytics event is sent only when a category is given. The action is
					// passed as returned, and may be null.
					if (listener.getGaCategory() != null) {
						GoogleAnalytics.trackEvent(v.getContext(), listener.getGaCategory(), listener.getGaAction(), item.localeName, item.publisherSlug);
					}
					// Without a drawer, the detail opens as a new activity. FLAG_ACTIVITY_NEW_TASK
					// lets it start from a context that is not an activity.
					if (listener.getFragDrawer() == null) {
						Intent i = new Intent(listener.getContext(), SeriesDetailActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("series_id", item.seriesId);
						listener.getContext().startActivity(i);
					} else {
						SeriesDetailFragment frag = SeriesDetailFragment.newInstance(item.seriesId, 0);
						listener.getFragDrawer().setDrawerFragment(frag);
						listener.getFragDrawer().openDrawer();
					}
				}
			});

			MangaApplication app = MangaApplication.getApp(listener.getContext());

			if (listener.isShowFavorite()) {
				// The selected state mirrors the app's favorite list; the click handler reads it
				// to choose between remove and add.
				favoriteImage.setSelected(app.isFavorite(item));
				favoriteButton.setTag(item);
				favoriteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With no network, the handler shows a toast and starts no task.
						if (!Network.isNetworkAvailable(view.getContext())) {
							Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
							return;
						}

						// The image is looked up by id under the clicked button, not taken from
						// the grid or list fields.
						ImageView favoriteImage = (ImageView) view.findViewById(R.id.favorites_image);
						if (favoriteImage.isSelected()) {
							// The task gets the image and the fade-out animation. On failure it
							// shows the returned message as a toast.
							new RemoveFavoritesTask(listener.getContext(), (SeriesItem) view.getTag(), favoriteImage, listener.getFadeOut()) {
								@Override
								protected void onFinish(final boolean isSuccess, final String message) {
									if (!isSuccess) {
										// if we failed to remove it show a toast
										Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();
						} else {
							new AddFavoritesTask(listener.getContext(), (SeriesItem) view.getTag(), favoriteImage, listener.getFadeIn()) {
								@Override
								protected void onFinish(final boolean isSuccess, final String message) {
									if (!isSuccess) {
										// if we failed to add it show a toast
										Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();
						}
					}
				});
			} else {
				// When favorites are turned off, the button of the active layout is hidden.
				favoriteButton.setVisibility(View.GONE);
			}

			// findViewById returns null when a layout lacks the view, so the banner is guarded.
			if (banner != null) {
				// new chapter banner is only shown when enabled and the series has a new chapter
				banner.setVisibility(listener.isShowBanner() && item.hasNewChapter ? View.VISIBLE : View.INVISIBLE);
			}

			// The app instance fetched above is reused here for the image loader and its options.
			loadSeriesImages(item, app);
		}
	}

	/**
	 * List mode loads the landscape image with the general placeholder. Grid mode loads the
	 * thumbnail with the manga placeholder. An empty URL skips the load call.
	 */
	private void loadSeriesImages(SeriesItem item, MangaApplication app) {

		// No image is requested when the listener has no context.
		if (listener.getContext() != null) {
			if (listener.isList()) {
				if (!"".equalsIgnoreCase(item.getLocaleLandscapeImageUrl())) {
					app.getImageLoader().displayImage(item.getLocaleLandscapeImageUrl(), image, app.getImageOptionsWithPlaceholder());
				}
			} else {
				if (!"".equalsIgnoreCase(item.localeThumbUrl)) {
					app.getImageLoader().displayImage(item.localeThumbUrl, image, app.getImageOptionsWithMangaPlaceholder());
				}
			}
		}
	}
}
