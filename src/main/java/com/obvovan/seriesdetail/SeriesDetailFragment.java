/*
 * Shows one series: a title, landscape image, expandable description, favourite toggle and a
 * chapter list in reversed order. Loading is chained: onCreateView shows a spinner, and a startup
 * task resolves the series from the id in the arguments. A detail-reading task then fetches its
 * chapters, and only after that does onDataSuccess build the adapter and finalizeUi fill in the
 * views. The login state seen at that point is remembered, so onResume can rebuild the screen if
 * the user logged in or out meanwhile. Chapter taps authenticate first and then open the reader or
 * send the user to login or a free trial.
 */
package com.obvovan.seriesdetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvovan.api.ChapterItem;
import com.obvovan.api.Network;
import com.obvovan.api.SeriesItem;
import com.obvovan.api.tasks.AddFavoritesTask;
import com.obvovan.api.tasks.RemoveFavoritesTask;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.LoginActivity;
import com.obvovan.track.CrashlyticsTracking;
import com.obvovan.track.GoogleAnalytics;
import com.obvovan.upsell.FreeTrialActivity;
import com.obvovan.util.Utility;
import com.obvovan.viewmanga.ViewMangaActivity;
import com.elbenia.obvovan.R;

import java.util.List;

public class SeriesDetailFragment extends BaseFragment {

	/**
	 * Leading characters of the published date shown as the year; the date string must be at least
	 * this long or substring throws.
	 */
	private static final int SUBSTRING_PUBLISH_DATE_END = 4;

	/**
	 * Cap on how many description characters the collapsed info shows.
	 */
	private static final int TRIM_HTML_MAX_LENGTH = 100;

	public static final String GA_SCREEN = "Series";

	private TextView textTitle;
	private ImageView image;
	private LinearLayout infoLayout;
	private TextView info;
	private TextView infoExtension;
	private ProgressBar progressBar;
	private ScrollView scrollView;
	private ImageView favoritesImage;
	private View favoritesButton;
	private SeriesItem seriesItem;
	private List<ChapterItem> chaptersReversed;
	private boolean isFavorite = false;
	private ListView chaptersListView;
	private ChapterAdapter chapterAdapter;
	private Animation fadeIn;
	private Animation fadeOut;
	private String originalInfo;
	private String trimmedInfo;
	/**
	 * Set only after finalizeUi finishes, so onResume does not try to rebuild a screen whose data
	 * has not loaded.
	 */
	private boolean isUiFinalized;
	/**
	 * Login state when the UI was last built; onResume compares against it to detect a login or
	 * logout.
	 */
	private boolean wasLoggedIn;

	private long seriesId = 0;

	/**
	 * Stores the series id and caller code as arguments, which onCreate reads back, so the
	 * fragment needs to be created this way to have an id.
	 */
	public static SeriesDetailFragment newInstance(long seriesId, int intentFrom) {

		SeriesDetailFragment fragment = new SeriesDetailFragment();
		Bundle args = new Bundle();
		args.putLong("series_id", seriesId);
		args.putInt("intent_from", intentFrom);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		seriesId = getArguments().getLong("series_id");
		isUiFinalized = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_seriesdetail, container, false);

		textTitle = (TextView) view.findViewById(R.id.titleText);
		image = (ImageView) view.findViewById(R.id.description_image);
		infoLayout = (LinearLayout) view.findViewById(R.id.info_layout);
		info = (TextView) view.findViewById(R.id.info);
		chaptersListView = (ListView) view.findViewById(R.id.chapter_listView);
		progressBar = (ProgressBar) view.findViewById(R.id.seriesdetail_progress);
		scrollView = (ScrollView) view.findViewById(R.id.scrollview);
		favoritesButton = view.findViewById(R.id.favorites_button);
		favoritesImage = (ImageView) view.findViewById(R.id.favorites_image);
		infoExtension = (TextView) view.findViewById(R.id.info_extension);

		fadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
		fadeIn.setFillAfter(true);
		fadeOut = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
		fadeOut.setFillAfter(true);

		showProgress();

		// If startup fails nothing further happens and the spinner stays visible.
		new MangaApplication.StartupTask(getActivity()) {

			@Override
			protected void onFinish(boolean isSuccess) {
				if (isSuccess) {
					seriesItem = getApplication().getSeriesItem(seriesId);
					// An id not found among the loaded series shows the error text instead of
					// fetching details.
					if (seriesItem == null) {
						hideProgress();
						view.findViewById(R.id.error_textview).setVisibility(View.VISIBLE);
					} else {
						getReadSeriesDetailTask(view).execute();
					}
				}
			}
		}.execute();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds only when the login state changed since the last build, because that changes
		// the favourites button and the chapter progress bars.
		if (isUiFinalized) {
			boolean isLoggedIn = isLoggedIn();
			if (isLoggedIn != wasLoggedIn) {
				wasLoggedIn = isLoggedIn;
				onDataSuccess();
			}
		}
		// Redraws the rows from the current chapter items whenever the screen returns.
		if (chapterAdapter != null) {
			chapterAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
		if (visible) {
			GoogleAnalytics.trackScreen(getActivity(), GA_SCREEN);
		}
	}

	@NonNull
	private MangaApplication.ReadSeriesDetailTask getReadSeriesDetailTask(final View view) {
		return new MangaApplication.ReadSeriesDetailTask(getActivity(), seriesItem, false) {

			@Override
			protected void onFinish(final boolean isSuccess) {
				if (isSuccess) {
					// Records the login state this build uses before onDataSuccess runs.
					wasLoggedIn = isLoggedIn();
					onDataSuccess();
					hideProgress();
				} else {
					hideProgress();
					view.findViewById(R.id.error_textview).setVisibility(View.VISIBLE);
				}
			}
		};
	}

	private void onDataSuccess() {
		CrashlyticsTracking.setSeries(seriesItem.localeName);
		isFavorite = getApplication().isFavorite(seriesItem);
		// The chapter list is a reversed copy, and list-view positions index into this copy, so
		// itemClick must use the same list.
		chaptersReversed = Utility.getReverseCopy(getApplication().getCurrentSeriesChapters());
		chapterAdapter = new ChapterAdapter(getActivity(), chaptersReversed);
		chaptersListView.setAdapter(chapterAdapter);
		// Sizes the list view from its rows' heights, which needs the adapter to be set first.
		Utility.setListViewHeightBasedOnChildren(chaptersListView);
		finalizeUi();
	}

	private void finalizeUi() {

		// Split the series' published date and only show year.
		String year = seriesItem.published.substring(0, SUBSTRING_PUBLISH_DATE_END);
		// Don't show invalid published date.
		if ("0000".equals(year)) {
			year = "";
		}

		originalInfo = getString(R.string.series_info_html, seriesItem.localeName, seriesItem.localeDescription, seriesItem.authors, seriesItem.artist, seriesItem.publisherName, year, seriesItem.localeCopyright);
		// Cuts the description to at most 100 characters: a 250-character description keeps its
		// first 100, and a 40-character one is kept whole, avoiding an out-of-range substring.
		int trimHtmlLength = Math.min(seriesItem.localeDescription.length(), TRIM_HTML_MAX_LENGTH);
		trimmedInfo = getString(R.string.series_info_html_trimmed, seriesItem.localeName, seriesItem.localeDescription.substring(0, trimHtmlLength));
		textTitle.setText(seriesItem.localeName.toUpperCase());
		textTitle.setTypeface(MangaApplication.getApp(getActivity()).getFontTitle());
		info.setText(Html.fromHtml(trimmedInfo));
		image.setImageDrawable(getResources().getDrawable(R.drawable.placeholder));

		// Clicking the info area expands or collapses the series description.
		infoLayout.setOnClickListener(getOnInfoLayoutClick());

		// Item is clicked on the chapter list view and depending on the purchase
		// state take appropriate login/free trial/view manga actions.
		chaptersListView.setOnItemClickListener(getOnChapterListViewItemClick());

		Utility.preventScrollJump(scrollView);

		// The image's selection state doubles as the favourite flag that the favourites click
		// handler reads.
		favoritesImage.setSelected(isFavorite);

		// Favourites are offered only to logged-in users; otherwise the button is hidden but keeps
		// its space.
		if (isLoggedIn()) {
			favoritesButton.setVisibility(View.VISIBLE);
			favoritesButton.setOnClickListener(getOnFavoritesButtonClick());
		} else {
			favoritesButton.setVisibility(View.INVISIBLE);
		}

		if (!TextUtils.isEmpty(seriesItem.getLocaleLandscapeImageUrl())) {
			getApplication().getImageLoader().displayImage(seriesItem.getLocaleLandscapeImageUrl(), image, getApplication().getImageOptionsWithPlaceholder());
		}

		isUiFinalized = true;
	}

	private void itemClick(final long id) {
		// The id is the clicked row's position, which for an ArrayAdapter equals the index into
		// the reversed chapter list.
		ChapterItem item = chaptersReversed.get((int) id);

		// A non-premium user tapping a premium chapter goes to the free trial if logged in and to
		// login otherwise; every other tap opens the reader.
		if (!getApplication().isPremium() && chaptersReversed.get((int) id).isPremium()) {
			if (isLoggedIn()) {
				startActivity(new Intent(getActivity(), FreeTrialActivity.class));
			} else {
				LoginActivity.startLoginActivity(seriesItem, item, getActivity());
			}
		} else {
			openViewMangaActivity(item);
		}
	}

	private void openViewMangaActivity(final ChapterItem item) {
		Intent i = new Intent(getActivity(), ViewMangaActivity.class);
		if (chapterAdapter != null) {
			chapterAdapter.notifyDataSetChanged();
		}
		i.putExtra("chapter_id", item.getChapterId());

		// A resume page is passed only when the chapter has been partly read; page 0 means the
		// reader gets no page extra.
		if (item.getLastReadPage() != 0) {
			i.putExtra("page_num", item.getLastReadPage());
		}

		GoogleAnalytics.trackEvent(getActivity(), "manga", "manga_view", seriesItem.localeName, seriesItem.publisherSlug, (int) item.getChapterNum());
		startActivity(i);
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@NonNull
	private View.OnClickListener getOnFavoritesButtonClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no network the user sees a toast and nothing changes; otherwise the current
				// selection decides whether to remove or add.
				if (!Network.isNetworkAvailable(getActivity())) {
					showShortToast(getString(R.string.error_network_unavailable));
				} else if (favoritesImage.isSelected()) {
					// The task receives the favourites image and the fade animation; only a
					// failure is handled here, by showing its message.
					new RemoveFavoritesTask(getActivity(), seriesItem, favoritesImage, fadeOut) {

						@Override
						protected void onFinish(final boolean isSuccess, final String errorMsg) {
							if (!isSuccess) {
								showShortToast(errorMsg);
							}
						}

					}.execute();
				} else {
					new AddFavoritesTask(getActivity(), seriesItem, favoritesImage, fadeIn) {

						@Override
						protected void onFinish(final boolean isSuccess, final String errorMsg) {
							// Only a successful add is tracked; a failure shows the task's error
							// message.
							if (isSuccess) {
								GoogleAnalytics.trackEvent(getActivity(), "manga", "manga_favorite", seriesItem.localeName, seriesItem.publisherSlug);
							} else {
								showShortToast(errorMsg);
							}
						}

					}.execute();
				}
			}
		};
	}

	@NonNull
	private AdapterView.OnItemClickListener getOnChapterListViewItemClick() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Authentication runs before every chapter tap, and the tap proceeds whether or
				// not it succeeds, so itemClick decides with whatever state authentication left.
				new MangaApplication.AuthenticateTask(getActivity()) {
					@Override
					protected void onFinish(final boolean isSuccess) {
						itemClick(id);
					}
				}.execute();
			}
		};
	}

	@NonNull
	private View.OnClickListener getOnInfoLayoutClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The extension label's selection marks the expanded state: collapsing restores
				// the trimmed text and scrolls to the top, while expanding shows the full info.
				if (infoExtension.isSelected()) {
					infoExtension.setSelected(false);
					infoExtension.setText(R.string.view_more);
					if (trimmedInfo != null) {
						info.setText(Html.fromHtml(trimmedInfo));
					}
					scrollView.smoothScrollTo(0, 0);
				} else {
					infoExtension.setSelected(true);
					infoExtension.setText(R.string.collapse);
					info.setText(Html.fromHtml(originalInfo));
				}

			}
		};
	}

	/**
	 * Hides the content until data arrives but keeps its space, so the spinner shows in place.
	 */
	private void showProgress() {
		scrollView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		scrollView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}
}
