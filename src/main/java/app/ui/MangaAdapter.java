/*
 * Binds rows of a series list on top of DualLayoutAdapter. getView lets the superclass supply the
 * row and caches a MangaViewHolder in that row's holder payload. It then fills in the title,
 * thumbnail, new-chapter badge and favorite toggle. Tapping a row either starts
 * SeriesDetailActivity or hands a SeriesDetailFragment to the FragmentListener host. The favorite
 * toggle starts a remove or add task depending on the star image's selected state. Every row's
 * tasks share the adapter's two fade animations.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.adapter.DualLayoutAdapter;
import app.api.ApiClient;
import app.library.tasks.AddFavoriteTask;
import app.library.tasks.RemoveFavoriteTask;
import app.api.SeriesSummary;
import app.listener.FragmentListener;
import app.seriesdetail.SeriesDetailFragment;

import com.obvovan.app.MangaApplication;
import com.obvovan.seriesdetail.SeriesDetailActivity;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

/**
 * UI Adapter for a series list (featured or favorites)
 */
public class MangaAdapter extends DualLayoutAdapter<SeriesSummary> {

	public Context context;
	public boolean showFavorites;
	public boolean showNewChapterBadge;
	public Animation fadeInAnimation;
	public Animation fadeOutAnimation;
	public ArrayList<SeriesSummary> items;
	public FragmentListener actionController;

	/**
	 * One listener is shared by every row. It learns which series was tapped only from the root
	 * view's tag, so getView must set that tag before a click can arrive.
	 */
	public View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			final SeriesSummary ms = (SeriesSummary) view.getTag();

			// With no host, the detail screen opens as an activity. FLAG_ACTIVITY_NEW_TASK lets
			// startActivity succeed even when context is not an Activity.
			if (actionController == null) {
				Intent intent = new Intent(context, SeriesDetailActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("series_id", ms.seriesId);
				context.startActivity(intent);
			} else {
				SeriesDetailFragment f = SeriesDetailFragment.newInstance(ms.seriesId, 0);
				actionController.handleFragment(f);
				actionController.openDrawer();
			}
		}
	};

	/**
	 * Initializes the adapter.
	 *
	 * @param context
	 * @param items                list items to display in adapter
	 * @param layoutId             first item layout
	 * @param layoutId2            second item layout
	 * @param showFavorites        whether the favorites button is shown
	 * @param showNewChapterBadge  whether the new chapter badge is shown
	 * @param handler              optional host handling series detail fragments
	 */
	public MangaAdapter(Context context, ArrayList<SeriesSummary> items, int layoutId, int layoutId2,
						boolean showFavorites, boolean showNewChapterBadge, FragmentListener handler) {
		super(context, items, layoutId, layoutId2);
		this.context = context;
		this.items = items;
		// The animations are loaded once and passed to every favorite task. setFillAfter keeps
		// each one's final frame after it ends, so the star stays faded in or out.
		fadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
		fadeInAnimation.setFillAfter(true);
		fadeOutAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_out);
		fadeOutAnimation.setFillAfter(true);
		this.showFavorites = showFavorites;
		this.showNewChapterBadge = showNewChapterBadge;
		this.actionController = handler;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass returns the row with a DualLayoutAdapter.ViewHolder as its tag, and the
		// cast below depends on that.
		convertView = super.getView(position, convertView, parent);

		// A position past the end, such as 5 with five items, gets the superclass row back with
		// nothing bound.
		if(position > items.size() -1) {
			return convertView;
		}

		final SeriesSummary ms = items.get(position);

		final DualLayoutAdapter.ViewHolder holder = (DualLayoutAdapter.ViewHolder) convertView.getTag();
		MangaViewHolder viewHolder = (MangaViewHolder)holder.payload;
		// A fresh row has no payload yet, so the findViewById lookups run once per row view and
		// are reused when the row is recycled.
		if(viewHolder == null) {
			viewHolder = new MangaViewHolder(convertView);
			holder.payload = viewHolder;
		}
        viewHolder.rootView.setTag(ms);
        viewHolder.rootView.setOnClickListener(itemClickListener);

		// The star's selected state mirrors the application's favorite set, and the click handler
		// reads that state back.
		if (showFavorites) {
			MangaApplication application = MangaApplication.from(convertView.getContext());
			if (application.isFavorite(ms)) {
				viewHolder.favoritesImage.setSelected(true);
			} else {
				viewHolder.favoritesImage.setSelected(false);
			}
			viewHolder.favoritesButton.setTag(ms);
			viewHolder.favoritesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Without network a toast is shown and no task starts.
					if(!ApiClient.isNetworkAvailable(view.getContext())) {
						Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
					} else {
						// The lookup searches inside the tapped button's own view tree.
						ImageView imageView = (ImageView) view.findViewById(R.id.favorites_image_L);

						// Selected means the series is already a favorite, so it is removed with
						// the fade-out; otherwise it is added with the fade-in. Only failures give
						// feedback, as a toast of errorMsg.
						if (imageView.isSelected()) {
							new RemoveFavoriteTask(context, (SeriesSummary) view.getTag(), imageView, fadeOutAnimation) {
								@Override
								public void onComplete(boolean success, String errorMsg) {
									if (!success) {
										Toast.makeText(view.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();
						} else {
							new AddFavoriteTask(context, (SeriesSummary) view.getTag(), imageView, fadeInAnimation) {
								@Override
								public void onComplete(boolean success, String errorMsg) {
									if (!success) {
										Toast.makeText(view.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();
						}
					}
				}
			});
		} else {
			// GONE removes the button from layout entirely.
			viewHolder.favoritesButton.setVisibility(View.GONE);
		}
		// The badge is null when the row layout has no view with that id.
		if(viewHolder.newChapterBadge != null) {
			if (showNewChapterBadge) {
				if (ms.hasNewChapter) {
					viewHolder.newChapterBadge.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the badge's space, so row layout does not
					// shift between series.
					viewHolder.newChapterBadge.setVisibility(View.INVISIBLE);
				}
			} else {
				viewHolder.newChapterBadge.setVisibility(View.INVISIBLE);
			}
		}
		if (items != null && position + 1 <= items.size()) {
			viewHolder.titleView.setText(ms.localeName);
			viewHolder.titleView.setTypeface(MangaApplication.from(viewHolder.rootView.getContext()).getSemiboldFont());
			loadThumbnail(ms, viewHolder);
		}

		return convertView;
	}

	/**
	 * When the inherited useSecondLayout flag is set, the landscape image is shown with the
	 * default options; otherwise the cover thumbnail is shown with the cover options. An empty URL
	 * skips loading and leaves the image view as it is.
	 */
	public final void loadThumbnail(SeriesSummary ms, MangaViewHolder holder) {
		if (context != null) {
			String thumbUrl = ms.localeThumbUrl;
			MangaApplication application = MangaApplication.from(context);
			if (useSecondLayout) {
				String landscapeImageUrl = ms.getLocaleLandscapeImageUrl();
				if (!"".equalsIgnoreCase(landscapeImageUrl)) {
					application.getImageLoader()
							.displayImage(ms.getLocaleLandscapeImageUrl(), holder.thumbnailView,
									application.getDefaultOptions());
				}
			} else {
				if (!"".equalsIgnoreCase(thumbUrl)) {
					application.getImageLoader().displayImage(thumbUrl, holder.thumbnailView, application.getCoverOptions());
				}
			}
		}
	}

	/**
	 * Provides a reference to the views for each data item
	 */
	public static class MangaViewHolder {

        public ImageView newChapterBadge;

        public ImageView thumbnailView;

        public TextView titleView;

        public ImageView favoritesImage;

        public View favoritesButton;

		public View rootView;

		/**
		 * Each lookup returns null when the row layout lacks that id.
		 */
		public MangaViewHolder(View v) {
			rootView = v.findViewById(R.id.news_frame_L);
			titleView = (TextView) v.findViewById(R.id.tvcaption_L);
			thumbnailView = (ImageView) v.findViewById(R.id.image_L);
			favoritesButton = v.findViewById(R.id.favorites_button_L);
			favoritesImage = (ImageView) v.findViewById(R.id.favorites_image_L);
			newChapterBadge = (ImageView) v.findViewById(R.id.banner_new_chapter_L);
		}
	}
}
