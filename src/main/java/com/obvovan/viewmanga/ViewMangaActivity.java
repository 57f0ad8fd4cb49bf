package com.obvovan.viewmanga;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.Chapter;
import app.api.ChapterPage;
import app.api.SeriesSummary;
import app.library.tasks.AddBookmarkTask;
import app.library.tasks.RemoveBookmarkTask;
import app.library.tasks.SaveProgressTask;
import app.library.tasks.SyncChaptersTask;
import app.manga.view.PageAdapter;
import app.ui.BaseActivity;

import com.elbenia.android.widget.CrunchySlider;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.LoginActivity;
import com.obvovan.main.MainActivity;
import com.obvovan.upsell.FreeTrialActivity;
import com.elbenia.obvovan.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The reader: loads a series' chapter and pages through PageGroup and PageAdapter, saves progress
 * and page views, and toggles bookmarks.
 */
public class ViewMangaActivity extends BaseActivity {

	public int intentFrom, pageNum;
	public long seriesId, chapterId, chapterNum, pageId;
	public SeriesSummary series;
	public PageGroup pageGroup;
	public PageAdapter adapter;
	public CrunchySlider slider;
	public TextView caption;
	public View topBar, bottomBar;
	public ImageView bookmarkIcon;
	public Animation fadeIn, fadeOut;
	// Page ids viewed since the last pause, sent by SyncChaptersTask.
	public Set<Long> viewedIds = new HashSet<Long>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_manga);
		// The flag is static, so it could survive a previous reader session.
		PageGroup.guideMode = false;

		// intent_from is 1 from a notification and 2 from a bookmark. page_num is 1-based, as
		// progress is stored as screen + 1.
		Intent intent = getIntent();
		intentFrom = intent.getIntExtra("intent_from", 0);
		seriesId = intent.getLongExtra("series_id", 0);
		// -1 means no chapter id. loadSeries() uses the id only when it is above 0, and otherwise
		// looks the chapter up by chapterNum.
		chapterId = intent.getLongExtra("chapter_id", -1);
		chapterNum = intent.getLongExtra("chapter_num", -1);
		pageNum = intent.getIntExtra("page_num", 0);
		// page_num defaults to 0, so start becomes -1 and showChapter() clamps it to 0. A page id
		// match in showChapter() wins over pageNum.
		pageId = intent.getLongExtra("page_id", -1);

		pageGroup = (PageGroup) findViewById(R.id.page_group);
		slider = (CrunchySlider) findViewById(R.id.page_slider);
		caption = (TextView) findViewById(R.id.slider_caption);
		topBar = findViewById(R.id.reader_top_bar);
		bottomBar = findViewById(R.id.reader_bottom_bar);
		bookmarkIcon = (ImageView) findViewById(R.id.bookmark_image);
		fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		adapter = new PageAdapter(this);
		pageGroup.setSliders(null, slider);
		pageGroup.setInfoViews((TextView) findViewById(R.id.info_text), (TextView) findViewById(R.id.guide_text));
		slider.attachCaptions((RelativeLayout) findViewById(R.id.reader_root), caption, null);

		findViewById(R.id.guide_text).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// false: the panel is zoomed in animated, and leaving animates back to the fitted page.
				pageGroup.toggleGuideMode(false);
			}
		});
		findViewById(R.id.bookmark_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleBookmark();
			}
		});
		slider.setListener(new CrunchySlider.SliderListener() {
			public void onPositionChanged(int position) {
				// position is 0-based, so the caption gets position + 1 and the page count, e.g. 0
				// of 20 pages gives 1 and 20.
				caption.setText(getString(R.string.reader_slider_caption, position + 1, adapter.getCount()));
			}

			public void onStartTracking(int position) {
				onPositionChanged(position);
			}

			public void onStopTracking(int position) {
				// Pages move only when tracking stops; while the slider is dragged, only the
				// caption changes.
				pageGroup.scrollToPageUnlessGuided(-1, position);
			}
		});
		pageGroup.setOnScreenSwitchListener(new PageGroup.OnScreenSwitchListener() {
			public void onScreenChanged(int screen) {
				onPageShown(screen);
			}
		});
		pageGroup.setOnNextChapterListener(new PageGroup.OnNextChapterListener() {
			public void onNextChapter(long nextChapterId) {
				// The next chapter opens at its first page with no page id; a failed lookup gives
				// null, and openChapter() closes the reader.
				openChapter(MangaApplication.from(ViewMangaActivity.this).findChapterById(nextChapterId), 0, -1);
			}
		});
		// A tap in the middle of the page shows or hides the bars.
		pageGroup.setOnSingleTapListener(new PageGroup.OnSingleTapListener() {
			public void onSingleTap() {
				// Both bars always take the top bar's flipped visibility. INVISIBLE, not GONE,
				// keeps their space in the layout.
				int visibility = topBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
				topBar.setVisibility(visibility);
				bottomBar.setVisibility(visibility);
			}
		});

		// The session and series list come first, as a notification can start the app here.
		new MangaApplication.SessionRefreshTask(this) {
			@Override
			public void onResult(boolean success) {
				// Runs even when success is false; loadSeries() closes the reader if the series is
				// not found.
				loadSeries();
			}

			@Override
			public void onException(Exception e) {
				super.onException(e);
				close();
			}
		}.execute();
	}

	public final void loadSeries() {
		series = MangaApplication.from(this).findSeries(seriesId);
		if (series == null) {
			close();
			return;
		}

		new MangaApplication.SeriesStateTask(this, series, false) {
			@Override
			public void onResult(boolean success) {
				MangaApplication app = MangaApplication.from(ViewMangaActivity.this);
				// Notifications send the chapter number, the other callers the chapter id.
				openChapter(chapterId > 0 ? app.findChapterById(chapterId) : app.findChapterByNumber(chapterNum), pageNum - 1, pageId);
			}
		}.execute();
	}

	/**
	 * Opens a chapter at the page with startPageId, or else at index start. A locked chapter goes
	 * through the same premium check as series detail.
	 */
	public final void openChapter(final Chapter chapter, final int start, final long startPageId) {
		final MangaApplication app = MangaApplication.from(this);
		// When isRunning() is false, returns quietly without the not-found toast.
		if (!isRunning()) {
			return;
		} else if (chapter == null) {
			close();
			return;
		}
		// Only premium users read locked chapters. Others go to the free trial if logged in, and
		// to login with this series and chapter if not.
		if (!app.isPremium() && chapter.isLocked()) {
			if (app.isLoggedIn()) {
				startActivity(new Intent(this, FreeTrialActivity.class));
			} else {
				LoginActivity.start(series, chapter, this);
			}
			// Not finish(): from a notification it would bring the main screen over this one.
			super.finish();
			return;
		}

		new MangaApplication.ChapterLoadTask(this, chapter) {
			@Override
			public void onResult(boolean success) {
				// success is not checked here; the adapter in showChapter() deals with a failed
				// load.
				showChapter(chapter, app, start, startPageId);
			}
		}.execute();
	}

	/**
	 * A failed load leaves the pages null, and the adapter then shows the no-images page.
	 */
	public final void showChapter(Chapter chapter, MangaApplication app, int start, long startPageId) {
		// The reading order is read by layout, so it is set before the adapter.
		pageGroup.setReadingOrder("rtl".equalsIgnoreCase(chapter.getReadingDirection()));
		adapter.setChapter(app.getPages(), chapter.getChapterId(), app.getChapters());
		pageGroup.setAdapter(adapter);

		// Every page is scanned. If several have startPageId the last wins, and with no match
		// start stays as given.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getPage(i) != null && adapter.getPage(i).getPageId() == startPageId) {
				start = i;
			}
		}
		// Clamped into [0, count - 1]: start 7 with 5 pages gives 4, and start -1 gives 0. With no
		// pages it gives 0.
		start = Math.max(0, Math.min(start, adapter.getCount() - 1));
		slider.setLength(adapter.getCount());
		slider.setOrigin(pageGroup.rightToLeft ? 1 : 0);
		// setCurrentScreen fires no listener, so the first page is reported here.
		pageGroup.setCurrentScreen(start);
		pageGroup.lastReportedScreen = start;
		onPageShown(start);

		app.setTotalPages(chapter.getChapterId(), adapter.getCount());
	}

	/**
	 * Loads the images around the page, saves the progress and shows the page's bookmark state.
	 */
	public final void onPageShown(int screen) {
		adapter.prefetchAround(screen);
		slider.setPosition(screen);
		pageGroup.updateInfoText();

		ChapterPage page = adapter.getPage(screen);
		// A screen with no page item saves no progress and leaves the bookmark icon as it was.
		if (page == null) {
			return;
		}
		MangaApplication app = MangaApplication.from(this);
		if (app.isLoggedIn()) {
			// Progress is saved for each page shown, while viewed ids wait for onPause() and go as
			// one batch.
			new SaveProgressTask(this, series.seriesId, page, screen).execute();
			viewedIds.add(page.getPageId());
		}
		// Runs for guests too, so the icon follows the locally known bookmarks whatever the login
		// state.
		bookmarkIcon.setSelected(app.findBookmark(page.getPageId()) != null);
	}

	public final void toggleBookmark() {
		ChapterPage page = pageGroup.getCurrentPageItem();
		if (page == null) {
			return;
		}
		if (!MangaApplication.from(this).isLoggedIn()) {
			Toast.makeText(this, R.string.reader_login_to_bookmark, Toast.LENGTH_SHORT).show();
			return;
		}

		// The icon's selected state decides whether this tap removes or adds the bookmark.
		if (bookmarkIcon.isSelected()) {
			new RemoveBookmarkTask(this, page.getPageId(), bookmarkIcon, fadeOut) {
				@Override
				public void onComplete(boolean success, String message) {
					showBookmarkResult(success, false, message);
				}
			}.execute();
		} else {
			new AddBookmarkTask(this, series.localeName, series.seriesId, page.getChapterId(), page.getChapterNumber(),
					page.getPageId(), page.getIndex(), page.getThumbUrl(), bookmarkIcon, fadeIn) {
				@Override
				public void onComplete(boolean success, String message) {
					showBookmarkResult(success, true, message);
				}
			}.execute();
		}
	}

	/**
	 * The icon changes only after the task reports success. On failure it keeps its state and the
	 * message is shown as a toast.
	 */
	public final void showBookmarkResult(boolean success, boolean selected, String message) {
		if (success) {
			bookmarkIcon.setSelected(selected);
		} else {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	public final void close() {
		Toast.makeText(this, R.string.reader_chapter_not_found, Toast.LENGTH_SHORT).show();
		// This is the overridden finish(), so a reader opened from a notification goes on to the
		// main screen.
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The task clears the set it is given once it has sent it, so it gets a copy.
		if (!viewedIds.isEmpty() && MangaApplication.from(this).isLoggedIn()) {
			new SyncChaptersTask(this, new HashSet<Long>(viewedIds)).execute();
			// Cleared once the copy is handed over, so ids viewed after this pause form the next
			// batch.
			viewedIds.clear();
		}
	}

	@Override
	public void finish() {
		// Opened from a notification, closing goes to the main screen, as in series detail.
		if (intentFrom == 1) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// This reader finishes before the main screen starts. CLEAR_TOP removes any activities
			// above an existing main screen.
			super.finish();
			startActivity(intent);
		} else {
			super.finish();
		}
	}
}
