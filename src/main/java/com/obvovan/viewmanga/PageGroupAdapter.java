package com.obvovan.viewmanga;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.obvovan.api.ChapterItem;
import com.obvovan.api.PageItem;
import com.obvovan.api.Panel;
import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts the page data for the view. This class reuses five image views
 * across the pages, as the user swipes through them.
 */
class PageGroupAdapter {
	private List<PageItem> pageOfList = new ArrayList<PageItem>();

	private long currentChapterId = -1L;
	private List<ChapterItem> allChapterInfo = null;
	private int numNonImagePages = 0;

	private ArrayList<View> allPages = new ArrayList<View>();
	private ArrayList<MangaPageImageView> reusableImageViews = new ArrayList<MangaPageImageView>();

	private Context context = null;
	private LayoutInflater inflater;
	private final static int NUM_REUSABLE_IMAGE_VIEWS = 5;

	PageGroupAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Retrieves next chapter item if existing
	 */
	ChapterItem findNextChapterItem() {
		ChapterItem chapterItem = null;

		// figure out what is the next chapter info if exist
		if (allChapterInfo != null) {
			// This relies on allChapterInfo being in reading order. It returns null when the
			// current chapter is last or not in the list.
			for (int i = 0; i < allChapterInfo.size(); i++) {
				if (currentChapterId == allChapterInfo.get(i).getChapterId()) {
					if ((i + 1) < allChapterInfo.size()) {
						chapterItem = allChapterInfo.get(i + 1);
						break;
					}
				}
			}
		}

		return chapterItem;
	}

	/**
	 * Gets chapter number for current page.
	 * 
	 * @param position
	 *            Current page position
	 * @return Returns chapter number.
	 */
	long getChapterNumber(int position) {
		long chapterNumber = 0L;

		if (isIndexValid(pageOfList, position)) {
			PageItem pageItem = pageOfList.get(position);

			if (pageItem != null) {
				chapterNumber = pageOfList.get(position).getChapterNum();
			} else if (isPreviousScreenValid(pageOfList, position)) {
				// A missing page item borrows the previous page's chapter number. Zero is returned
				// when neither is available.
				chapterNumber = pageOfList.get(position - 1).getChapterNum();
			}
		}
		return chapterNumber;
	}

	long getPageNumber(int screenNumber) {
		long pageNumber = 0;
		if (isIndexValid(pageOfList, screenNumber)) {
			PageItem item = pageOfList.get(screenNumber);
			if (item != null) {
				pageNumber = pageOfList.get(screenNumber).getPageNum();
			} else if (isPreviousScreenValid(pageOfList, screenNumber)) {
				// A missing page item takes the previous page's number plus one, e.g. 7 becomes 8.
				pageNumber = pageOfList.get(screenNumber - 1).getPageNum() + 1;
			}
		}

		return pageNumber;
	}

	private boolean isPreviousScreenValid(List pagesList, int screenNumber) {
		return screenNumber > 0
				&& pagesList.get(screenNumber - 1) != null;
	}

	private boolean isIndexValid(List pagesList, int index) {
		return pagesList != null && index < pagesList.size();
	}

	private void initReuseableImageViews() {
		final MangaPageImageView.OnGuideModeListener listener = new MangaPageImageView.OnGuideModeListener() {
			@Override
			public int getPanelSize(int screenNumber) {
				return isArrayItemValid(pageOfList, screenNumber) ? pageOfList
						.get(screenNumber).panelSize() : 0;
			}

			@Override
			public Panel getPanel(int screenNumber, int panelNumber) {
				return isArrayItemValid(pageOfList, screenNumber) ? pageOfList
						.get(screenNumber).getPanel(panelNumber) : null;
			}
		};

		for (int i = 0; i < NUM_REUSABLE_IMAGE_VIEWS; i++) {
			MangaPageImageView imageView = new MangaPageImageView(context);
			imageView.setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setTag(i);
			imageView.setId(R.id.image);
			imageView.setOnGuideModeListener(listener);
			reusableImageViews.add(imageView);
		}
	}

	private boolean isArrayItemValid(List list, int index) {
		return list != null && index < list.size() && list.get(index) != null;
	}

	/**
	 * Sets the page data information and builds the page view holders.
	 * 
	 * @param allPageList
	 *            The complete page list.
	 * @param currentChapterId
	 *            The current chapter Id.
	 * @param allChapterInfo
	 *            All chapter information.
	 */
	void setData(List<PageItem> allPageList, long currentChapterId,
			List<ChapterItem> allChapterInfo) {
		// Everything is rebuilt from scratch. Old image views and page holders are dropped, and
		// the count of non-image pages starts again.
		this.numNonImagePages = 0;
		this.pageOfList = allPageList;
		this.currentChapterId = currentChapterId;
		this.allChapterInfo = allChapterInfo;

		reusableImageViews = new ArrayList<MangaPageImageView>();
		initReuseableImageViews();

		this.allPages = new ArrayList<View>();
		if (pageOfList != null && pageOfList.size() > 0) {
			// add all the page
			for (int i = 0; i < pageOfList.size(); i++) {
				// Only the first five pages get an image view here, with tags 0 to 4 matching
				// their index. The other pages receive one later, when they become targets.
				View pageView = inflater.inflate(R.layout.crunchyroll_view, null);
				pageView.setClickable(true);
				if (i < reusableImageViews.size()) {
					((FrameLayout) pageView).addView(reusableImageViews.get(i));
				}
				pageView.setTag("image");
				addViewToAllPages(pageView);
			}

			// add end chapter page it there is one.
			ChapterItem nextChapterItem = findNextChapterItem();

			// Consume touch events on the end page
			View.OnTouchListener touchListener = new View.OnTouchListener() {

				// Returning true consumes every touch, so taps on the end page do nothing.
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			};

			// The end page is added only when a next chapter exists and is either free or the user
			// is premium.
			if (this.allChapterInfo != null
					&& nextChapterItem != null
					&& ((MangaApplication.from(context).isPremium() && nextChapterItem
							.isPremium()) || !nextChapterItem.isPremium())) {
				View mPageEnd = inflater.inflate(R.layout.page_chapter_end, null);
				mPageEnd.setOnTouchListener(touchListener);
				mPageEnd.setTag("endPage");
				addViewToAllPages(mPageEnd);
				numNonImagePages++;
			}
		} else {
			// With no pages, the only view is the "no images" page, and it counts as a non-image
			// page.
			numNonImagePages++;

			// add text no image available
			View mNoImages = inflater
					.inflate(R.layout.page_no_images_found, null);
			mNoImages.setTag("noImages");

			addViewToAllPages(mNoImages);
		}
	}

	private void addViewToAllPages(View v) {
		if (v != null) {
			allPages.add(v);
		}
	}

	int getNumNonImagePages() {
		return numNonImagePages;
	}

	PageItem getPageItem(int pos) {
		PageItem pageItem = null;

		if (pageOfList != null && !pageOfList.isEmpty()) {
			pageItem = pageOfList.get(pos);
		}

		return pageItem;
	}

	void resetAllOtherMaskPaths(int index) {
		// Every other reusable view is reset and re-fitted, so only the view at index keeps its
		// guide-mode mask.
		for (int i = 0; i < reusableImageViews.size(); i++) {
			if (i != index) {
				reusableImageViews.get(i).resetMaskPath();
				reusableImageViews.get(i).adjustToScreenAndLocate();
			}
		}
	}

	ArrayList<View> getAllPageHolders() {
		return allPages;
	}

	private List<Integer> getTargetLocations(int index) {
		List<Integer> targets = new ArrayList<Integer>();
		int k = 3;

		for (int j = 0; j < k; j++) {
			int ahead = index + j;
			// Targets go outward from index, ahead before behind, capped at five. For index 10
			// this gives 10, 11, 9, 12, 8; at j = 0 "behind" equals index and is skipped as a
			// duplicate.
			if (!targets.contains(ahead) && targets.size() < 5) {
				targets.add(ahead);
			}
			int behind = index - j;
			if (!targets.contains(behind) && targets.size() < 5) {
				targets.add(behind);
			}
		}

		return targets;
	}

	/**
	 * Loads the current view and two to the right and two to the left.
	 * 
	 * @param index
	 *            View to be loaded.
	 */
	void loadImages(int index) {
		adjustMangaPageImageViewLocations(index);
		List<Integer> targets = getTargetLocations(index);
		for (int i = 0; i < targets.size(); i++) {
			load(targets.get(i));
		}
	}

	private MangaPageImageView searchFarthestImageView(int searchForThisPageIndex) {
		int farthestIndex = 0;
		int distance = Integer.MIN_VALUE;
		// Distance starts at Integer.MIN_VALUE, so the first tagged view always becomes a
		// candidate. An untagged view is chosen only if no later tagged view replaces it.
		for (int i = 0; i < reusableImageViews.size(); i++) {
			MangaPageImageView imageView = reusableImageViews.get(i);
			if (imageView.getTag() != null) {
				Integer pageIndex = (Integer) imageView.getTag();
				if (Math.abs(pageIndex - searchForThisPageIndex) > distance) {
					distance = Math.abs(pageIndex - searchForThisPageIndex);
					farthestIndex = i;
				}
			} else {
				farthestIndex = i;
			}
		}
		return reusableImageViews.get(farthestIndex);
	}

	MangaPageImageView getCrunchyrollImageView(int pos) {
		MangaPageImageView imageView = null;
		// Get View
		if (pos < allPages.size() && allPages.get(pos) != null) {
			imageView = (MangaPageImageView) allPages.get(pos).findViewById(
					R.id.image);
		}

		if (imageView == null) {
			// no image view on this page, reuse the farthest one
			imageView = searchFarthestImageView(pos);
		}

		return imageView;
	}

	/**
	 * Assigns the reusable image views to the pages around the given
	 * position.
	 * 
	 * @param position
	 *            current swiped to position.
	 */
	void adjustMangaPageImageViewLocations(int position) {
		List<Integer> targets = getTargetLocations(position);
		for (int i = 0; i < targets.size(); i++) {
			int searchForThisPageIndex = targets.get(i);
			// Only image pages take part. Non-image pages are always appended after them, so the
			// range stops at size minus numNonImagePages; targets below zero near the start are
			// skipped.
			if (searchForThisPageIndex >= 0
					&& searchForThisPageIndex < allPages.size()
							- numNonImagePages) {
				View viewHolder = allPages.get(searchForThisPageIndex);
				MangaPageImageView imageView = (MangaPageImageView) viewHolder
						.findViewById(R.id.image);
				if (imageView == null) {
					// no image view on this page, so grab the view that is
					// the farthest away.
					imageView = searchFarthestImageView(searchForThisPageIndex);
					// A view can have only one parent, so it must be detached from the page it
					// showed before being added here.
					ViewGroup parent = (ViewGroup) imageView.getParent();
					if (parent != null) {
						parent.removeView(imageView);
					}
					((FrameLayout) viewHolder).addView(imageView);
				}
				// The tag is the page index this view currently serves. Both sides are unboxed to
				// int, so this compares values.
				if ((Integer) imageView.getTag() != searchForThisPageIndex) {
					// set to new image
					imageView.setTag(searchForThisPageIndex);

					// clear out the image in case the reused view still
					// shows another page.
					imageView.setImageDrawable(null);
				}
			}
		}
	}

	private boolean hasCorrectDrawable(ImageView imageView, int position) {
		Drawable drawable = imageView.getDrawable();

		if (drawable == null) {
			return false;
		}

		if (!(drawable instanceof BitmapDrawable)) {
			return false;
		}

		// get tag
		Integer tag = (Integer) imageView.getTag();

		// check tag
		if (tag == position) {
			return true;
		} else {
			return false;
		}
	}

	boolean hasValidDrawable(int index) {
		boolean isValid = false;

		if (isArrayItemValid(allPages, index)) {
			// get view holder
			View pageView = allPages.get(index);

			// get page view
			MangaPageImageView nextImageView = (MangaPageImageView) pageView
					.findViewById(R.id.image);

			isValid = nextImageView != null
					&& nextImageView.getDrawable() instanceof BitmapDrawable;
		}
		return isValid;
	}

	/**
	 * This only loads the image from given URL into the supplied imageView
	 * 
	 * @param pos
	 *            View to be loaded.
	 */
	private void load(Integer pos) {

		if (pos >= 0 && pageOfList != null && pos < pageOfList.size()
				&& pageOfList.get(pos) != null) {
			// get the image url

			// first try to load locale encrypted mobile image
			String url = pageOfList.get(pos).getLocaleEncryptedMobileImageUrl();
			// The flag records which URL variant is in use: false for the mobile image, true for
			// the composed fallback below.
			pageOfList.get(pos).setIsComposedImage(false);

			// if no encrypted mobile image, try locale encrypted composed image
			if (url == null || "".equalsIgnoreCase(url)
					|| "null".equalsIgnoreCase(url)) {
				url = pageOfList.get(pos).getLocaleEncryptedComposedImageUrl();
				pageOfList.get(pos).setIsComposedImage(true);
			}

			// Retrieve image view
			ImageView imageView = getCrunchyrollImageView(pos);

			// only load if no current drawable exists
			if (!hasCorrectDrawable(imageView, pos) && !"".equalsIgnoreCase(url)) {
				// The listener keeps the page index, not the view, because the reusable view may
				// be moved to another page before loading ends.
				MangaApplication.from(context).getDecodingImageLoader()
						.displayImage(url, imageView, new ImageLoaderListener(pos));
			}
		}
	}

	private class ImageLoaderListener extends SimpleImageLoadingListener {
		int mIndex;
		ViewSwitcher mViewSwitcher;

		ImageLoaderListener(int index) {
			mIndex = index;
			View viewHolder = PageGroupAdapter.this.getAllPageHolders().get(mIndex);
			mViewSwitcher = (ViewSwitcher) viewHolder
					.findViewById(R.id.page_view_switcher);
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			// Child 0 of the switcher is the loading indicator and child 1 the error message; the
			// switcher overlays the image.
			mViewSwitcher.setDisplayedChild(0);
			mViewSwitcher.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			failedOrCancelled();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// get image view for this page
			ImageView pageImageView = getCrunchyrollImageView(mIndex);
			if (MangaPageImageView.class.isInstance(pageImageView)) {
				pageImageView.setVisibility(View.VISIBLE);
				((MangaPageImageView) pageImageView).fitToScreenAndLocate();
				if (PageGroup.guideMode
						&& ((MangaPageImageView) pageImageView).isGuideModeAvailable()) {
					((MangaPageImageView) pageImageView).onGuideMode(0, true);
				}
			}
			if (mViewSwitcher != null) {
				mViewSwitcher.setDisplayedChild(0);
				// Hiding the switcher reveals the loaded image beneath it.
				mViewSwitcher.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			failedOrCancelled();
		}

		private void failedOrCancelled() {
			if (mViewSwitcher != null) {
				// Replace view with error message
				mViewSwitcher.setDisplayedChild(1);
				mViewSwitcher.setVisibility(View.VISIBLE);
			}
		}
	}

	int getNumImagePages() {
		// Non-image pages, the end page or the "no images" page, are always the last entries in
		// allPages.
		return allPages.size() - numNonImagePages;
	}

	boolean hasPages() {
		// Image views are created only in setData, so this becomes true once data has been set,
		// even if the list was empty.
		if (reusableImageViews != null && reusableImageViews.size() > 0) {
			return true;
		}
		return false;
	}
}
