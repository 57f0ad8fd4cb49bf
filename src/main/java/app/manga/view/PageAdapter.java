/*
 * Keeps one container view per chapter page, plus at most one trailing extra view, and a pool of
 * five zoomable image views that move between containers as the reader moves. setChapter builds
 * the containers and the pool. loadAround rebinds pool views to the five pages nearest a position.
 * loadPage then fetches each image through the application's image loader, and PageLoadListener
 * switches the page's ViewSwitcher as loading proceeds. A pool view's Integer tag holds the page
 * index it is bound to, and several methods compare that tag with a page index to decide whether
 * to reuse a view or skip reloading.
 */
package app.manga.view;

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

import app.api.Chapter;
import app.api.ChapterPage;
import app.api.PanelPolygon;

import com.obvovan.app.MangaApplication;
import com.obvovan.viewmanga.PageGroup;
import com.elbenia.obvovan.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class PageAdapter {
	public Context context;
	public LayoutInflater inflater;
	/**
	 * Pages of the current chapter; a null entry is filled from the previous entry by getItemId
	 * and getPageNumber.
	 */
	public List<ChapterPage> pages = new ArrayList<ChapterPage>();
	public long chapterId = -1;
	public List<Chapter> chapters = null;
	/**
	 * Number of trailing views in views that are not pages (the end view or the no-images view),
	 * so getCount and loadAround leave them out.
	 */
	public int extraCount = 0;
	/**
	 * Containers indexed by page position, followed by extraCount extra views.
	 */
	public ArrayList<View> views = new ArrayList<View>();

	/**
	 * Pool of five image views shared by all pages; each view's tag is the page index it is
	 * currently bound to.
	 */
	public ArrayList<ZoomableImageView> pageViews = new ArrayList<ZoomableImageView>();

	public PageAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Makes sure each nearby page's container holds a pool view, moving one over from the farthest
	 * page when a container has none.
	 */
	public void loadAround(int position) {
		List<Integer> nearby = getNearbyIndices(position);
		for (int i = 0; i < nearby.size(); i++) {
			int idx = nearby.get(i);
			// Skips negative indices from getNearbyIndices and the trailing extra views.
			if (idx < 0 || idx >= (views.size() - extraCount))
				continue;
			View container = views.get(idx);
			ZoomableImageView img = (ZoomableImageView) container
					.findViewById(R.id.image);
			if (img == null) {
				// The view taken is the one bound to the page farthest from position, which lies
				// outside the nearby pages, so none of them loses its view.
				img = findFarthestView(position);
				ViewGroup parent = (ViewGroup) img.getParent();
				if (parent != null)
					parent.removeView(img);
				((FrameLayout) container).addView(img);
			}
			// Clearing the drawable on rebind matters because isImageShownFor checks only the tag
			// and the drawable type; with the new tag and the old bitmap, loadPage would treat the
			// new page as already shown and skip it.
			int bound = (Integer) img.getTag();
			if (bound != idx) {
				img.setTag(idx);
				img.setImageDrawable(null);
			}
		}

	}

    /**
     * Rebinding must come first, so that loadPage finds each nearby page's pool view in its
     * container instead of falling back to the farthest view.
     */
    public void prefetchAround(int position) {

        loadAround(position);
        List<Integer> toLoad = getNearbyIndices(position);
        for (int i = 0; i < toLoad.size(); i++) {
            int index = toLoad.get(i);
            loadPage(index);
        }
			
	}


	/**
	 * Checks only the upper bound; a negative idx passes.
	 */
	public final boolean isIndexValid(List<ChapterPage> pg, int idx) {
		return pg != null && idx < pg.size();
	}

	/**
	 * Returns pos, then pos+1, pos-1, pos+2, pos-2; for pos 4 that gives 4, 5, 3, 6, 2. At radius
	 * 0 both candidates equal pos, and contains keeps it once. Indices are not range-checked, so
	 * pos 0 yields -1 and -2, which callers filter out.
	 */
	public final List<Integer> getNearbyIndices(int pos) {
        List<Integer> result = new ArrayList<Integer>();
        int radius = 0;
        while (radius < ZoomablePageCount) {

            int upper = pos + radius;
            if (!result.contains(upper) && result.size() < 5) {
                result.add(upper);
            }

            int lower = pos - radius;
            if (!result.contains(lower) && result.size() < 5) {
                result.add(lower);
            }

            radius++;
        }
		return result;
	}

	/**
	 * Three radii give 2*3-1 = 5 indices, matching both the cap of 5 and the five pooled views, so
	 * each nearby page can hold its own view.
	 */
	private static final int ZoomablePageCount = 3;

    /**
     * Fills the pool with five views tagged 0 to 4, so view i starts bound to page i, the same
     * container setChapter puts it in. The shared listener answers 0 or null for a missing or null
     * page.
     */
    public final void createPageViews() {
        ZoomableImageView.GuideModeListener cb = new ZoomableImageView.GuideModeListener() {
            @Override
            public int getPanelCount(int i) { return hasItemAt(pages, i) ? pages.get(i).getPanelCount() : 0; }
            @Override
            public PanelPolygon getPanel(int page, int panel) { return hasItemAt(pages, page) ? pages.get(page).getPanel(panel) : null; }
        };
        for (int i = 0; i < 5; i++) {
            ZoomableImageView view = new ZoomableImageView(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            view.setTag(i);
            view.setId(R.id.image);
            view.setOnGuideModeListener(cb);
            pageViews.add(view);
        }
    }

	public boolean hasPageViews() {
		return pageViews != null && pageViews.size() > 0;
	}

	/**
	 * False for a null list, an index at or past the end, or a null entry; negative indices are
	 * not checked.
	 */
	public final boolean hasItemAt(List<?> pg, int index) {
		return pg != null && index < pg.size() && pg.get(index) != null;
	}

    /**
     * True only when the view holds a bitmap and is tagged with pageIndex; a view that is still
     * loading or shows another page gives false.
     */
    public final boolean isImageShownFor(ImageView view, int pageIndex) {
        Drawable drawable = view.getDrawable();
        if (drawable == null) return false;
        if (!(drawable instanceof BitmapDrawable)) return false;
        int loadedIndex = (Integer) view.getTag();
        return loadedIndex == pageIndex;
	}

	public ArrayList<View> getViews() {
		return views;
	}

    /**
     * Image-loader listener for one page position; it shows child 0 of that page's switcher while
     * loading and child 1 on failure or cancellation.
     */
    public class PageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

		public int position;
		public ViewSwitcher switcher;

		/**
		 * The switcher is looked up once here, so position must be a valid index into views; it is
		 * null if the container's layout has none.
		 */
		public PageLoadListener(int position) {
			this.position = position;
			View parent = getViews().get(this.position);
			switcher = (ViewSwitcher) parent
					.findViewById(R.id.page_view_switcher);
		}

        public final void showFallback() { if (switcher != null) { switcher.setDisplayedChild(1); switcher.setVisibility(View.VISIBLE); } }

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			switcher.setDisplayedChild(0);
			switcher.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			showFallback();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
            // This may be a pool view taken from another page when the container holds none;
            // isInstance also serves as the null check.
            ZoomableImageView img = getPageView(position);
            if (ZoomableImageView.class.isInstance(img)) {
                img.setVisibility(View.VISIBLE);
                img.applyFitScale();
                // In guide mode, a page that has panels opens on its first panel.
                if (PageGroup.guideMode && img.hasPanels()) {
                    img.navigatePanel(0, true);
                }
			}
			if (switcher != null){
				switcher.setDisplayedChild(0);
				switcher.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
	    			showFallback();
		}

	}

	/**
	 * Unlike isImageShownFor, this ignores the tag: any bitmap in the container's image view
	 * counts as loaded.
	 */
	public boolean isPageLoaded(int position) {
		boolean isLoaded = false;
		if (hasItemAt(views, position)) {
			View view = views.get(position);
			ImageView image = (ZoomableImageView) view
					.findViewById(R.id.image);
			if (image != null) {
				Drawable drawable = image.getDrawable();
				if (drawable != null && drawable instanceof BitmapDrawable) {
					isLoaded = true;
				}
			}
		}
		return isLoaded;
	}

	/**
	 * Uses the mobile image URL, or the composed one when the mobile URL is null, empty or the
	 * text null, and calls setUseFirst with true only for the composed case. It returns without
	 * loading if the page's view already shows this page or the URL is empty.
	 */
	public final void loadPage(Integer position) {
		if (position >= 0   && this.pages != null && position < this.pages.size() && this.pages.get(position) != null) {
			String imageUrl = this.pages.get(position).getMobileImageUrl();
			this.pages.get(position).setUseFirst(false);
			if (imageUrl == null || "".equalsIgnoreCase(imageUrl)
					|| "null".equalsIgnoreCase(imageUrl)) {
				imageUrl = this.pages.get(position).getComposedImageUrl();
				this.pages.get(position).setUseFirst(true);
			}
			ZoomableImageView imageView = getPageView(position);
            if (isImageShownFor(imageView, position) || "".equalsIgnoreCase(imageUrl)) return;
            MangaApplication.from(context).getDecodingImageLoader().displayImage(imageUrl, imageView, new PageLoadListener(position));
        }
    }

    /**
     * Falls back to the farthest pool view when position is past views or its container holds no
     * image view; that view is not moved into the container here.
     */
    public ZoomableImageView getPageView(int position) {
        ZoomableImageView imageView = null;
        if (position < views.size() && views.get(position) != null)  {
            View pageView = views.get(position);
            imageView = (ZoomableImageView) pageView.findViewById(R.id.image);
        }
        if (imageView == null)
            imageView = findFarthestView(position);

        return imageView;
    }

	/**
	 * Returns the pooled view whose tag is farthest from position, so that
	 * it can be reused. A view with a null tag wins if no later tagged view is checked. If the
	 * pool is empty, get(0) throws.
	 */
	public final ZoomableImageView findFarthestView(int position) {
        // MIN_VALUE lets the first tagged view win the first comparison. Example: with tags 0 to 4
        // and position 4 the distances are 4, 3, 2, 1, 0, so the view at pool index 0 is returned.
        int maxDist = Integer.MIN_VALUE;
        int idx = 0;
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView view = pageViews.get(i);
            if (view.getTag() != null) {
                int viewIndex = (Integer) view.getTag();
                int delta = Math.abs(viewIndex - position);
                if (delta > maxDist) {
                    maxDist = delta;
                    idx = i;
                }
            } else {
                idx = i;
            }
        }
		return pageViews.get(idx);
	}

	/**
	 * Returns null for a null or empty list; otherwise position must lie within pages.
	 */
	public ChapterPage getPage(int position) {
		ChapterPage page = null;
		if (pages != null && !pages.isEmpty())
			page = pages.get(position);
		return page;
	}

	/**
	 * Scans from the start and returns the entry after one whose id equals chapterId; null if
	 * chapters is null or no matching entry has a successor.
	 */
	public Chapter getNextChapter() {
		int i = 0;
		if (chapters != null) {
			while (i < chapters.size()) {
				Chapter ch = chapters.get(i);
				if (chapterId == ch.getChapterId()) {
					if (i + 1 < chapters.size())
						return chapters.get(i + 1);
				}
				i++;
			}
		}
		return null;
	}

	/**
	 * Counts page containers only; with no pages it is 0, because the single no-images view is an
	 * extra.
	 */
	public int getCount() {
		return views.size() - extraCount;
	}

	/**
	 * Replaces all state with a fresh pool and fresh containers, so views from an earlier chapter
	 * are dropped. Only the first five containers get a pool view up front; the others get one
	 * from loadAround.
	 */
	public void setChapter(List<ChapterPage> pages, long chapterId,
			List<Chapter> chapters) {
		extraCount = 0;
		this.pages = pages;
		this.chapterId = chapterId;
		this.chapters = chapters;
		pageViews = new ArrayList<ZoomableImageView>();
		createPageViews();
		this.views = new ArrayList<View>();
		if (this.pages != null && this.pages.size() > 0) {
			for (int i = 0; i < this.pages.size(); i++) {
				View childView = inflater.inflate(
						R.layout.crunchyroll_view, null);
				childView.setClickable(true);
				if (i < pageViews.size()) {
					((FrameLayout) childView).addView(pageViews.get(i));
				}
				// String tags mark the kind of container: image, endPage or noImages.
				childView.setTag("image");
				addPageView(childView);
			}
			Chapter loc_next = getNextChapter();
			// The end view is added only when there is a next chapter that is unlocked, or locked
			// while the user is premium.
			if (this.chapters != null
					&& loc_next != null
					&& ((MangaApplication.from(context).isPremium()
							&& loc_next.isLocked() || !loc_next.isLocked()))) {
				// end page swallows all touches
				View childViewEnd = inflater.inflate(
						R.layout.page_chapter_end, null);
				childViewEnd.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				childViewEnd.setTag("endPage");
				addPageView(childViewEnd);
				// extraCount ends at 1 when the end view is added, otherwise at 0.
				extraCount++;
			}
		} else {
			// Reached for null or empty pages; the no-images view is then the only view and counts
			// as the extra.
			extraCount++;
			View childViewError = inflater.inflate(
					R.layout.page_no_images_found, null);
			childViewError.setTag("noImages");
			addPageView(childViewError);
		}
	}



	/**
	 * Returns the page's chapter number; a null page takes its predecessor's, and every other case
	 * gives 0.
	 */
	public long getItemId(int position) {
		long itemId = 0;
		if (isIndexValid(this.pages, position)) {
			ChapterPage page = this.pages.get(position);
            if (page != null) itemId = page.getChapterNumber();
            else if (hasPreviousItem(this.pages, position))
				itemId = this.pages.get(position - 1).getChapterNumber();
		}
		return itemId;
	}

    public final void addPageView(View view) {
        if (view == null) return;
        this.views.add(view);
    }

    /**
     * pg must be non-null; only the entry directly before is checked.
     */
    public final boolean hasPreviousItem(List<ChapterPage> pg, int currentIndex) {
        return currentIndex > 0 && pg.get(currentIndex - 1) != null;
    }

	public int getExtraCount() {
		return extraCount;
	}

	/**
	 * Returns the page's index; a null page whose predecessor is non-null gets that index plus one
	 * (7 gives 8); every other case gives 0.
	 */
	public long getPageNumber(int i) {
		long pageNumber = 0;
		if (isIndexValid(this.pages, i)) {
			ChapterPage page = this.pages.get(i);
			if (page != null)
				pageNumber = page.getIndex();
			else {
				if (hasPreviousItem(this.pages, i))
					pageNumber = this.pages.get(i - 1).getIndex() + 1;
			}
		}
		return pageNumber;
	}

	/**
	 * pagePosition is compared with the pool index, not a view's tag; each other pool view has its
	 * path cleared and its current scale reapplied.
	 */
	public void recycleExcept(int pagePosition) {
		for (int i = 0; i < pageViews.size(); i++) {
			if (i != pagePosition) {
				pageViews.get(i).clearPath();
				pageViews.get(i).applyCurrentScale();
			}
		}
	}

}
