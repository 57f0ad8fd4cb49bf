/*
 * Shows a chapter's pages as a scrolling strip of child views supplied by a PageAdapter, laid out
 * in a row (reversed for right-to-left reading) or in a column depending on orientation. Touches
 * are observed in handleTouch, which drags the strip, turns flings and edge taps into page moves,
 * and feeds GestureDetector and ScaleGestureDetector listeners. Page changes go through
 * scrollToIndex, which starts the Scroller and sets pendingScreen; computeScroll then animates,
 * commits currentScreen, refreshes the info text and notifies listeners. A static guide-mode flag
 * makes navigation step through the panels of each ZoomableImageView before moving between pages.
 * Pulling past the end page asks a listener for the next chapter.
 */
package com.obvovan.viewmanga;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;
import android.widget.TextView;

import app.api.ChapterPage;
import app.manga.view.PageAdapter;
import app.manga.view.ZoomableImageView;

import com.elbenia.android.widget.CrunchySlider;
import com.elbenia.obvovan.R;

public final class PageGroup extends ViewGroup {
   /**
    * Read once in init to derive minFlingVelocity; onConfigurationChanged sets it to 3000 in
    * landscape and 1000 in portrait.
    */
   public int scrollDuration = 1000;

   /**
    * Set by getScrollDistanceTo whenever the strip is off a page boundary; while true, ACTION_MOVE
    * keeps dragging the strip even if the page image could still scroll. Being static, it is
    * shared by every PageGroup instance.
    */
   public static boolean hasScrollDelta = false;
   /**
    * Static, so entering guide mode in one PageGroup affects every instance; enterGuideMode sets
    * it and exitGuideMode clears it.
    */
   public static boolean guideMode = false;

   public Context context;
   public float lastTouchX;
   public float lastTouchY;
   public Scroller scroller;
   public VelocityTracker velocityTracker;
   public ScaleGestureDetector scaleDetector;
   public int minFlingVelocity;
   public int maxFlingVelocity;
   public GestureDetector gestureDetector;
   /**
    * Screen last reported to OnScreenSwitchListener; starting at -1 makes the first committed
    * screen always reported.
    */
   public int lastReportedScreen = -1;
   public int currentScreen = 0;
   /**
    * Lets onMeasure skip re-centering on the very first pass, when there is no earlier size to
    * compare with.
    */
   public boolean firstLayout = true;
   /**
    * Target index of a page change in progress, or -1 when none; computeScroll copies it into
    * currentScreen and resets it to -1 once the scroll finishes.
    */
   public int pendingScreen = -1;
   /**
    * Size seen by the previous onMeasure; a different size triggers relayout and a jump back to
    * the current page.
    */
   public int lastWidth = -1;
   public int lastHeight = -1;
   /**
    * True from onScaleBegin to onScaleEnd; blocks dragging and keeps ACTION_DOWN from stopping a
    * running scroll.
    */
   public boolean scaling = false;
   public boolean horizontal = true;
   public boolean rightToLeft = false;
   public OnScreenSwitchListener screenSwitchListener;
   public OnNextChapterListener nextChapterListener;
   public OnSingleTapListener singleTapListener;
   /**
    * Last measure specs, -1 until the first onMeasure; setAdapter needs both to measure and lay
    * out new children immediately.
    */
   public int widthSpec = -1;
   public int heightSpec = -1;
   /**
    * Set by updateEndPage during a horizontal drag when the end page is fully in view; the next
    * ACTION_UP consumes it to request the next chapter.
    */
   public boolean endPageReached = false;
   public PageAdapter adapter;
   public TextView guideText;
   public CrunchySlider topSlider;
   public CrunchySlider bottomSlider;
   public TextView infoText;

   public boolean isGuideMode() {
      return guideMode;
   }

   public PageGroup(Context context) {
      super(context);
      this.context = context;
      this.init();
   }

   public PageGroup(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      this.init();
   }

   public PageAdapter getAdapter() {
      return this.adapter;
   }

   public ChapterPage getCurrentPageItem() {
      return this.adapter != null?this.adapter.getPage(this.currentScreen):null;
   }

   public int getCurrentScreen() {
      return this.currentScreen;
   }

   /**
    * The index is clamped to the valid pages: with 10 valid pages and currentScreen 9, the target
    * stays 9; with no pages, min gives -1 and max lifts it to 0.
    */
   public final void scrollToNext(int duration) {
      this.scrollToIndex(Math.max(0, Math.min(this.currentScreen + 1, this.getNumValidImageCount() - 1)), duration);
   }

   public final void scrollToPrevious(int duration) {
      this.scrollToIndex(Math.max(0, Math.min(this.currentScreen - 1, this.getNumValidImageCount() - 1)), duration);
   }

   /**
    * Jumps with a zero-length scroll and sets currentScreen directly without touching
    * pendingScreen, so computeScroll does not call notifyScreenChanged for this change.
    */
   public void setCurrentScreen(int screen) {
      this.currentScreen = screen;
      int offset = this.getChildOffset(screen);
      if(this.scroller != null) {
         if(this.horizontal) {
            this.scroller.startScroll(this.getScrollX(), this.getScrollY(), offset - this.getScrollX(), 0, 0);
         } else {
            // The vertical branch starts from the Scroller's own current position rather than the
            // view's scrollY.
            this.scroller.startScroll(this.scroller.getCurrX(), this.scroller.getCurrY(), 0, offset - this.scroller.getCurrY(), 0);
         }
      }

      this.postInvalidate();
   }

   public void setOnNextChapterListener(OnNextChapterListener listener) {
      this.nextChapterListener = listener;
   }

   public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
      this.screenSwitchListener = listener;
   }

   public void setOnSingleTapListener(OnSingleTapListener listener) {
      this.singleTapListener = listener;
   }

   public void setReadingOrder(boolean rightToLeft) {
      this.rightToLeft = rightToLeft;
   }

   /**
    * In horizontal mode the right-to-left row is reversed, so both branches move toward the page
    * on the right-hand side; in guide mode the same mapping picks guideForward or guideBackward.
    */
   public void moveForward(int duration) {
      if(!guideMode) {
         if(!this.rightToLeft) {
            this.scrollToNext(duration);
         } else {
            this.scrollToPrevious(duration);
         }
      } else if(!this.rightToLeft) {
         this.guideForward(duration);
      } else {
         this.guideBackward(duration);
      }
   }

   public void moveBackward(int duration) {
      if(!guideMode) {
         if(!this.rightToLeft) {
            this.scrollToPrevious(duration);
         } else {
            this.scrollToNext(duration);
         }
      } else if(!this.rightToLeft) {
         this.guideBackward(duration);
      } else {
         this.guideForward(duration);
      }
   }

   public final void init() {
      this.scroller = new Scroller(this.getContext());
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
      // Fling threshold in pixels per second scaled by screen density: density 2.0 times 1000
      // gives 2000 px/s.
      this.minFlingVelocity = (int)(metrics.density * this.scrollDuration);
      // Caps the velocity computed on ACTION_UP.
      this.maxFlingVelocity = ViewConfiguration.get(this.getContext()).getScaledMaximumFlingVelocity();
      // TapListener receives confirmed single taps; the scale listener tracks pinches so drags can
      // be suppressed while scaling.
      this.gestureDetector = new GestureDetector(this.context, new PageGroup.TapListener(), null, true);
      this.scaleDetector = new ScaleGestureDetector(this.context, new PageGroup.ScaleListener());
      // Landscape pages vertically. Any other orientation pages horizontally.
      this.horizontal = this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
   }

   public final void scrollToIndex(int index, int duration) {
      // Clamping keeps the target among valid pages, so extra views counted by the adapter are
      // never targets. pendingScreen is set even if no child exists at the index.
      this.pendingScreen = Math.max(0, Math.min(index, this.getNumValidImageCount() - 1));
      View child = this.getChildAt(this.pendingScreen);
      if(this.scroller != null && child != null) {
         if(this.horizontal) {
            // The scroll starts from the current scroll position, so a scroll already in progress
            // is replaced from wherever it has reached.
            int dx = child.getLeft() - this.getScrollX();
            if(duration < 0) {
               // A negative duration scales with distance: 700 ms per view width. For example, dx
               // = 1.5 widths gives 1050 ms. The vertical branch uses the view height the same way.
               this.scroller.startScroll(this.getScrollX(), 0, dx, 0, (int)((float)Math.abs(dx) / this.getWidth() * 700.0F));
            } else {
               this.scroller.startScroll(this.getScrollX(), 0, dx, 0, duration);
            }
         } else {
            int dy = child.getTop() - this.getScrollY();
            if(duration < 0) {
               this.scroller.startScroll(0, this.getScrollY(), 0, dy, (int)((float)Math.abs(dy) / this.getHeight() * 700.0F));
            } else {
               this.scroller.startScroll(0, this.getScrollY(), 0, dy, duration);
            }
         }
      }

      // Invalidating leads to computeScroll, which advances the animation and commits
      // pendingScreen.
      this.invalidate();
   }

   public void setAdapter(PageAdapter adapter) {
      this.adapter = adapter;
      // Children are rebuilt in the adapter's view order, so child index i is adapter view i.
      this.removeAllViews();

      for(int index = 0; index < this.adapter.getViews().size(); ++index) {
         this.addView(this.adapter.getViews().get(index));
      }

      // If a measure pass has already stored specs, the new children are measured and placed now
      // instead of waiting for the next layout.
      if(this.widthSpec != -1 && this.heightSpec != -1) {
         this.measureChildViews(this.widthSpec, this.heightSpec);
         this.layoutChildren();
      }
   }

   /**
    * Lays the pages out in a row (reversed for right-to-left reading) or in a column.
    */
   public final void layoutChildren() {
      int childCount = this.getChildCount();
      if(this.horizontal) {
         if(!this.rightToLeft) {
            int left = 0;

            for(int index = 0; index < childCount; ++index) {
               View child = this.getChildAt(index);
               // Gone children take no space, so later children shift into their slot.
               if(child.getVisibility() != View.GONE) {
                  int right = child.getMeasuredWidth() + left;
                  child.layout(left, 0, right, child.getMeasuredHeight());
                  left = right;
               }
            }
         } else {
            int left = 0;

            // Right-to-left walks children from the last, so the last child sits at x 0 and child
            // 0 is rightmost: three 1080-wide pages give child 2 at 0–1080, child 1 at 1080–2160,
            // child 0 at 2160–3240.
            for(int index = childCount - 1; index > -1; --index) {
               View child = this.getChildAt(index);
               if(child.getVisibility() != View.GONE) {
                  int right = child.getMeasuredWidth() + left;
                  child.layout(left, 0, right, child.getMeasuredHeight());
                  left = right;
               }
            }
         }
      } else {
         int top = 0;

         for(int index = 0; index < childCount; ++index) {
            View child = this.getChildAt(index);
            if(child.getVisibility() != View.GONE) {
               int childHeight = child.getMeasuredHeight();
               int childWidth = child.getMeasuredWidth();
               int bottom = childHeight + top;
               child.layout(0, top, childWidth, bottom);
               top = bottom;
            }
         }
      }

   }

   @Override
   public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      this.layoutChildren();
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // super.onMeasure sets this view's own size; children are measured separately by
      // measureChildViews.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      this.widthSpec = widthMeasureSpec;
      this.heightSpec = heightMeasureSpec;
      int width = MeasureSpec.getSize(widthMeasureSpec);
      // Both dimensions must be EXACTLY because image children are measured with these same specs,
      // so each page matches the pager's size.
      if(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
         throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
      }

      int height = MeasureSpec.getSize(heightMeasureSpec);
      if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
         throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
      }

      this.measureChildViews(this.widthSpec, this.heightSpec);
      // After the first pass, a changed size (for example after rotation) relays the pages and
      // jumps with zero duration to the clamped current page, so the reader stays on the same
      // page.
      if(this.firstLayout) {
         this.firstLayout = false;
      } else if(width != this.lastWidth || height != this.lastHeight) {
         // Setting pendingScreen makes computeScroll commit the page and notify listeners once the
         // zero-length scroll finishes.
         this.pendingScreen = Math.max(0, Math.min(this.currentScreen, this.getNumValidImageCount() - 1));
         this.layoutChildren();
         if(this.scroller != null) {
            if(this.horizontal) {
               View child = this.getChildAt(this.pendingScreen);
               if(child != null) {
                  int dx = child.getLeft() - this.getScrollX();
                  this.scroller.startScroll(this.getScrollX(), 0, dx, 0, 0);
               }
            } else {
               // Pages are laid out one view height apart, so the target is the page's own top.
               int dy = this.getChildOffset(this.pendingScreen) - this.getScrollY();
               this.scroller.startScroll(0, this.getScrollY(), 0, dy, 0);
            }
         }
      }

      this.lastWidth = width;
      this.lastHeight = height;
   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      // Marking the current screen as already reported keeps notifyScreenChanged from reporting
      // the same page again after the layout change.
      this.lastReportedScreen = this.currentScreen;
      super.onConfigurationChanged(configuration);
      // Only landscape and portrait switch the mode. Any other orientation value leaves
      // both fields as they are.
      if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
         this.horizontal = false;
         this.scrollDuration = 3000;
      } else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
         this.horizontal = true;
         this.scrollDuration = 1000;
      }

   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      return super.dispatchTouchEvent(event);
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      // handleTouch sees each event passed here; returning false never takes events away from the
      // page views.
      this.handleTouch(event);
      return false;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      // Reports every touch that reaches this view as handled.
      return true;
   }

   /**
    * Positive means scrolled past the page toward higher coordinates, negative means short of it.
    * For example, a page whose left edge is 2160 with scrollX 2400 gives 240, and hasScrollDelta
    * becomes true.
    */
   public final int getScrollDistanceTo(int screen) {
      int offset = this.getChildOffset(screen);
      int distance;
      if(this.horizontal) {
         distance = this.getScrollX() - offset;
         hasScrollDelta = distance != 0;
         return distance;
      } else {
         distance = this.getScrollY() - offset;
         hasScrollDelta = distance != 0;
         return distance;
      }
   }

   /**
    * A missing child yields offset 0.
    */
   public final int getChildOffset(int index) {
      View child = this.getChildAt(index);
      if(child != null) {
         return this.horizontal?child.getLeft():child.getTop();
      } else {
         return 0;
      }
   }

   /**
    * Moves to the next panel on the current page, or scrolls to the next page
    * when no more panels are available.
    * @param duration scroll duration in milliseconds, or a negative value to derive it from the distance.
    * @return true if a panel was navigated to.
    */
   public final boolean guideForward(int duration) {
      // Guide navigation needs the current page view with its image loaded; otherwise nothing
      // moves and false is returned.
      if(this.getPageView(this.currentScreen) != null && this.getPageView(this.currentScreen).getDrawable() != null) {
         int next;
         boolean navigated;
         if(this.getPageView(this.currentScreen).hasNextPanel()) {
            this.getPageView(this.currentScreen).navigatePanel(1, false);
            navigated = true;
         } else {
            // At the last valid page there is no page to move to, so the call stops with false.
            if(this.currentScreen + 1 >= this.getNumValidImageCount()) {
               return false;
            }

            next = this.currentScreen + 1;
            // scrollToNext only sets pendingScreen, so currentScreen still holds the old page and
            // currentScreen + 1 equals next here.
            this.scrollToNext(duration);
            if(this.getPageView(this.currentScreen + 1) == null) {
               this.exitGuideMode(true);
               return false;
            }

            // The next page is reset to its first panel before showing it; if it has no panels,
            // false is returned although the page scroll has already started.
            this.getPageView(next).goToFirstPanel();
            if(!this.getPageView(next).hasPanels()) {
               return false;
            }

            // Panel 0 is shown only when the next page's image has loaded.
            if(this.getPageView(next).getDrawable() != null) {
               this.getPageView(next).navigatePanel(0, false);
            }

            navigated = true;
         }

         return navigated;
      } else {
         return false;
      }
   }

   /**
    * Moves to the previous panel on the current page, or scrolls to the previous page
    * when no more panels are available.
    * @param duration scroll duration in milliseconds, or a negative value to derive it from the distance.
    * @return true if a panel was navigated to.
    */
   public final boolean guideBackward(int duration) {
      if(this.getPageView(this.currentScreen) != null && this.getPageView(this.currentScreen).getDrawable() != null) {
         int previous;
         boolean navigated;
         if(this.getPageView(this.currentScreen).hasPreviousPanel()) {
            this.getPageView(this.currentScreen).navigatePanel(-1, false);
            navigated = true;
         } else {
            previous = this.currentScreen - 1;
            if(previous < 0) {
               return false;
            }

            // If the previous page has no view yet, guide mode ends, as in guideForward.
            if(this.getPageView(previous) == null) {
               this.scrollToPrevious(duration);
               this.exitGuideMode(true);
               return false;
            }

            // The previous page is set to its last panel before scrolling back, so backward
            // guiding resumes at that page's final panel.
            this.getPageView(previous).goToLastPanel();
            this.scrollToPrevious(duration);
            if(!this.getPageView(previous).hasPanels()) {
               return false;
            }

            if(this.getPageView(previous).getDrawable() != null) {
               this.getPageView(previous).navigatePanel(0, false);
            }

            navigated = true;
         }

         return navigated;
      } else {
         return false;
      }
   }

   /**
    * Does nothing without a current page view, so guide mode is never entered on a missing page.
    * The panel index is clamped before showing the current panel, and the sliders are highlighted.
    */
   public final void enterGuideMode(boolean animate) {
      if(this.getPageView(this.currentScreen) != null) {
         guideMode = true;
         if(this.guideText != null) {
            this.guideText.setText(R.string.exit_guide);
         }

         this.getPageView(this.currentScreen).clampPanelIndex();
         this.getPageView(this.currentScreen).navigatePanel(0, animate);
         if(this.bottomSlider != null) {
            this.bottomSlider.highlight();
         }

         if(this.topSlider != null) {
            this.topSlider.highlight();
         }

      }
   }

   public void exitGuideMode(boolean animate) {
      guideMode = false;
      if(this.guideText != null) {
         this.guideText.setText(R.string.start_guide);
      }

      if(this.getPageView(this.currentScreen) != null) {
         this.getPageView(this.currentScreen).resetView(animate);
      }

      // Asks the adapter to recycle every page except the current one.
      if(this.adapter != null) {
         this.adapter.recycleExcept(this.currentScreen);
      }

      if(this.bottomSlider != null) {
         this.bottomSlider.unhighlight();
      }

      if(this.topSlider != null) {
         this.topSlider.unhighlight();
      }

   }

   public void toggleGuideMode(boolean animate) {
      // enterGuideMode sets the flag only when there is a page view, and exitGuideMode clears it.
      if(!guideMode) {
         this.enterGuideMode(animate);
      } else {
         this.exitGuideMode(animate);
      }

   }

   public void setSliders(CrunchySlider topSlider, CrunchySlider bottomSlider) {
      this.topSlider = topSlider;
      this.bottomSlider = bottomSlider;
   }

   public final ZoomableImageView getPageView(int index) {
      return this.adapter != null?this.adapter.getPageView(index):null;
   }

   /**
    * Shows the guide text only when the current page has panels, and leaves
    * guide mode when a loaded page has none.
    */
   public void updateGuideVisibility() {
      // Clamping keeps the lookup within valid pages when currentScreen points past them.
      int index = Math.max(0, Math.min(this.currentScreen, this.getNumValidImageCount() - 1));
      if(this.adapter != null && this.getPageView(index) != null && this.getPageView(index).hasPanels()) {
         if(this.guideText != null) {
            this.guideText.setVisibility(View.VISIBLE);
         }
      } else {
         if(this.guideText != null) {
            this.guideText.setVisibility(View.INVISIBLE);
         }

         // Guide mode ends only when the page's image has loaded and it has no panels; an unloaded
         // page only hides the guide text.
         if(this.adapter != null && this.getPageView(index) != null && this.getPageView(index).getDrawable() != null && guideMode) {
            this.exitGuideMode(true);
         }
      }

   }

   /**
    * Moves the info and guide text views to new TextViews while carrying over the text and colors
    * of the old ones, so replacing the views keeps what was shown.
    */
   public void setInfoViews(TextView info, TextView guide) {
      TextView previousInfo = this.infoText;

      this.infoText = info;
      if(previousInfo != null) {
         this.infoText.setText(previousInfo.getText());
         this.infoText.setTextColor(previousInfo.getTextColors());
      }

      TextView previousGuide = this.guideText;
      // Without an earlier guide view, the new guide view copies the previous info view instead.
      if(previousGuide == null) {
         previousGuide = previousInfo;
      }

      this.guideText = guide;
      if(previousGuide != null) {
         this.guideText.setText(previousGuide.getText());
         this.guideText.setTextColor(previousGuide.getTextColors());
      }

   }

   public void updateInfoText() {
      if(this.adapter != null && this.adapter.hasPageViews()) {
         // Builds the label from the adapter's item id and page number, for example item id 42 and
         // page 7 give "CH.42, PAGE 7".
         String text = "CH." + this.adapter.getItemId(this.currentScreen) + ", PAGE " + this.adapter.getPageNumber(this.currentScreen);
         if(this.infoText != null) {
            this.infoText.setText(text);
         }
      }

   }

   /**
    * Decides where the strip settles after a slow release, each move lasting 700 ms.
    */
   public void snapToNearestPage() {
      int distance = this.getScrollDistanceTo(this.currentScreen);
      int size;
      if(this.horizontal) {
         size = this.getWidth();
      } else {
         size = this.getHeight();
      }

      // Moving more than half a page size away changes page: with width 1080, a distance of 600
      // exceeds 540 and moves on, while 400 returns to the current page. In horizontal
      // right-to-left mode a positive distance means the previous index, because the row is
      // reversed.
      if(distance > 0 && size / 2.0F < distance) {
         if(this.horizontal) {
            if(!this.rightToLeft) {
               this.scrollToNext(700);
            } else {
               this.scrollToPrevious(700);
            }
         } else {
            this.scrollToNext(700);
         }
      } else if(distance < 0 && size / 2.0F < -distance) {
         if(this.horizontal) {
            if(!this.rightToLeft) {
               this.scrollToPrevious(700);
            } else {
               this.scrollToNext(700);
            }
         } else {
            this.scrollToPrevious(700);
         }
      } else {
         // Within half a page in either direction, the strip scrolls back to align with the
         // current page.
         this.scrollToIndex(this.currentScreen, 700);
      }
   }

   /**
    * Handles drags, flings and taps on the pages; always reports the event as consumed.
    */
   public final boolean handleTouch(MotionEvent event) {
      if(this.adapter != null && this.adapter.hasPageViews()) {
         // The gesture detector is skipped while a pinch is in progress, so a pinch does not also
         // produce a tap.
         this.scaleDetector.onTouchEvent(event);
         if(!this.scaleDetector.isInProgress()) {
            this.gestureDetector.onTouchEvent(event);
         }

         // The tracker is obtained lazily and released after a normal ACTION_UP, so each gesture
         // starts with fresh velocity data.
         if(this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
         }

         this.velocityTracker.addMovement(event);
         boolean atLeftEdge = true;
         boolean atRightEdge = true;
         boolean atTopEdge = true;
         boolean atBottomEdge = true;
         boolean atHorizontalLimit = true;
         boolean zoomed = false;
         // Computing the distance also refreshes hasScrollDelta before the edge checks below use
         // it.
         int distance = this.getScrollDistanceTo(this.currentScreen);
         // Without a page view, all edges count as reached and the image as not zoomed, so drags
         // move the strip directly.
         if(this.getPageView(this.currentScreen) != null) {
            atLeftEdge = this.getPageView(this.currentScreen).isAtLeftEdge();
            atRightEdge = this.getPageView(this.currentScreen).isAtRightEdge();
            atTopEdge = this.getPageView(this.currentScreen).isAtTopEdge();
            atBottomEdge = this.getPageView(this.currentScreen).isAtBottomEdge();
            atHorizontalLimit = this.getPageView(this.currentScreen).isAtHorizontalLimit();
            zoomed = this.getPageView(this.currentScreen).isZoomed();
         }

         switch(event.getAction()) {
            // Records the start point. It stops a running page scroll only
            // outside guide mode and not while scaling.
            case MotionEvent.ACTION_DOWN:
               this.lastTouchY = event.getY();
               this.lastTouchX = event.getX();
               if(!guideMode && this.scroller != null && !this.scroller.isFinished() && !this.scaling) {
                  this.scroller.abortAnimation();
               }
               break;
            // When the end page was pulled far enough, releasing requests the next
            // chapter instead of snapping.
            case MotionEvent.ACTION_UP:
               if(this.endPageReached) {
                  this.endPageReached = false;
                  if(this.nextChapterListener != null && this.adapter != null && this.adapter.getNextChapter() != null) {
                     this.nextChapterListener.onNextChapter(this.adapter.getNextChapter().getChapterId());
                  }
               } else {
                  // Velocity is in pixels per second (1000 ms units), limited to maxFlingVelocity.
                  this.velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                  int velocityX = (int)this.velocityTracker.getXVelocity();
                  int velocityY = (int)this.velocityTracker.getYVelocity();
                  float x = event.getX();
                  // This branch runs only outside guide mode when the strip is vertical or the
                  // image is not at its horizontal limit; of those cases only the vertical one
                  // acts below, so a horizontal release on an image not at its limit leaves the
                  // strip where it is. Guide mode and horizontal releases at the limit take the
                  // else branch.
                  if((guideMode || !atHorizontalLimit || !this.horizontal) && !guideMode) {
                     if(!guideMode && !this.horizontal || guideMode) {
                        // A downward fling counts only when the image is at its top edge, and an
                        // upward one only at its bottom edge; the direction swaps for
                        // right-to-left reading.
                        if(velocityY > this.minFlingVelocity && atTopEdge) {
                           if(this.rightToLeft) {
                              this.moveForward(-1);
                           } else {
                              this.moveBackward(-1);
                           }
                        } else if(-velocityY > this.minFlingVelocity && atBottomEdge) {
                           if(this.rightToLeft) {
                              this.moveBackward(-1);
                           } else {
                              this.moveForward(-1);
                           }
                        } else {
                           this.snapToNearestPage();
                           if(guideMode) {
                              if(x > 0.0F && x < ZoomableImageView.viewWidth / 3.0F) {
                                 if(this.rightToLeft) {
                                    this.moveBackward(-1);
                                 } else {
                                    this.moveForward(-1);
                                 }
                              } else if(x >= ZoomableImageView.viewWidth * 2.0F / 3.0F) {
                                 if(this.rightToLeft) {
                                    this.moveForward(-1);
                                 } else {
                                    this.moveBackward(-1);
                                 }
                              }
                           }
                        }
                     }
                  } else {
                     // A positive X velocity is a finger moving right, which goes back a page; a
                     // negative one goes forward. With a 2000 px/s threshold, 2500 px/s moves back
                     // and 1500 px/s snaps instead.
                     if(velocityX > this.minFlingVelocity) {
                        this.moveBackward(-1);
                     } else if(velocityX < -this.minFlingVelocity) {
                        this.moveForward(-1);
                     } else {
                        this.snapToNearestPage();
                        // In guide mode a slow release acts as a tap on thirds of the image width:
                        // with a view width of 900, x under 300 goes back, x of 600 or more goes
                        // forward, and the middle reports a single tap. x of exactly 0 does
                        // nothing.
                        if(guideMode) {
                           if(x > 0.0F && x < ZoomableImageView.viewWidth / 3.0F) {
                              this.moveBackward(-1);
                           } else if(x >= ZoomableImageView.viewWidth * 2.0F / 3.0F) {
                              this.moveForward(-1);
                           } else if(this.singleTapListener != null) {
                              this.singleTapListener.onSingleTap();
                           }
                        }
                     }
                  }

                  // The tracker is released after a normal release; ACTION_DOWN obtains a new one
                  // on the next gesture.
                  if(this.velocityTracker != null) {
                     this.velocityTracker.recycle();
                     this.velocityTracker = null;
                  }
               }
               break;
            // Dragging scrolls the pager only when the page image cannot scroll
            // further in that direction, or when the pager is already between pages.
            case MotionEvent.ACTION_MOVE:
               if(!guideMode && !this.scaling) {
                  if(this.horizontal) {
                     float x = event.getX();
                     // delta is positive when the finger moves left, which scrolls the strip
                     // right.
                     int delta = (int)(this.lastTouchX - x);
                     this.lastTouchX = x;
                     int scrollX = this.getScrollX();
                     this.updateEndPage();
                     // The strip moves only when it is already between pages or when the image
                     // cannot scroll further in the drag's direction, so a zoomed image scrolls
                     // itself first.
                     if(hasScrollDelta || delta < 0 && atLeftEdge || delta > 0 && atRightEdge) {
                        // For a zoomed image, a move that would cross the page boundary is cut to
                        // land exactly on it: distance -50 with delta 80 becomes delta 50, leaving
                        // distance 0.
                        if(atLeftEdge && zoomed ? distance < 0 && distance + delta > 0 : atRightEdge && zoomed && distance > 0 && distance + delta < 0) {
                           delta = -distance;
                        }

                        if(delta < 0) {
                           int leftLimit;
                           if(!this.rightToLeft) {
                              // Left-to-right mode allows overscrolling one third of the width
                              // before page 0. Right-to-left mode allows that overscroll past the
                              // rightmost end instead.
                              leftLimit = this.getWidth() / 3;
                           } else {
                              leftLimit = 0;
                           }

                           // Scrolling left stops at -leftLimit: with width 900 and scrollX 100, a
                           // delta of -500 is cut to -400, ending at scrollX -300.
                           if(scrollX > -leftLimit) {
                              this.scrollBy(Math.max(-scrollX - leftLimit, delta), 0);
                           }
                        } else if(delta > 0) {
                           int remaining;
                           int width;
                           if(!this.rightToLeft) {
                              remaining = this.getChildAt(this.getChildCount() - 1).getRight() - scrollX;
                              width = this.getWidth();
                           } else {
                              remaining = this.getChildAt(0).getRight() - scrollX;
                              width = this.getWidth();
                           }

                           // room is how far the right edge can still move before the rightmost
                           // child's right edge meets the view's right edge; right-to-left adds a
                           // third of the width as overscroll.
                           int room = remaining - width;
                           if(this.rightToLeft) {
                              room += this.getWidth() / 3;
                           }

                           if(room > 0) {
                              this.scrollBy(Math.min(room, delta), 0);
                           }
                        }
                     }
                  } else {
                     float y = event.getY();
                     // Vertical drags allow no overscroll above the first page, since scrollY
                     // stops at 0.
                     int delta = (int)(this.lastTouchY - y);
                     this.lastTouchY = y;
                     int scrollY = this.getScrollY();
                     if(hasScrollDelta || delta < 0 && atTopEdge || delta > 0 && atBottomEdge) {
                        // Unlike the horizontal case, this boundary cut applies whether or not the
                        // image is zoomed.
                        if(atTopEdge ? distance < 0 && distance + delta > 0 : atBottomEdge && distance > 0 && distance + delta < 0) {
                           delta = -distance;
                        }

                        if(delta < 0) {
                           if(scrollY > 0) {
                              this.scrollBy(0, Math.max(-scrollY, delta));
                           }
                        } else if(delta > 0) {
                           // Downward scrolling stops when the last valid page's bottom meets the
                           // pager's bottom, so extra views after it are not dragged into view.
                           int room = this.getChildAt(this.getNumValidImageCount() - 1).getBottom() - scrollY - this.getHeight();
                           if(room > 0) {
                              this.scrollBy(0, Math.min(room, delta));
                           }
                        }
                     }
                  }
               }
               break;
         }

         return true;
      } else {
         return true;
      }
   }

   public final void measureChildViews(int widthMeasureSpec, int heightMeasureSpec) {
      int childCount = this.getChildCount();

      for(int index = 0; index < childCount; ++index) {
         View child = this.getChildAt(index);
         Object tag = child.getTag();
         if(tag != null) {
            // Views tagged "image" are measured exactly to the pager's size. Other tagged views
            // get AT_MOST. Untagged children are
            // not measured.
            if("image".equalsIgnoreCase(tag.toString())) {
               child.measure(widthMeasureSpec, heightMeasureSpec);
            } else {
               child.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
            }
         }
      }

   }

   /**
    * Reads the last child's tag, and only an "endPage" tag updates the text and flag. The flag is
    * cleared on every call, so it holds only while the end page stays fully in view.
    */
   public void updateEndPage() {
      View lastChild = this.getChildAt(this.getChildCount() - 1);
      String tag = lastChild.getTag().toString();
      this.endPageReached = false;
      if("endPage".equalsIgnoreCase(tag)) {
         TextView endInfo = (TextView)lastChild.findViewById(R.id.end_info);
         int scrollX = this.getScrollX();
         String text;
         if(this.horizontal) {
            if(!this.rightToLeft) {
               // Left-to-right needs the last child's right edge within view: with width 1080 and
               // the last child ending at 5400, scrollX must be at least 4320. Right-to-left
               // places the end page at the left, so scrollX of 0 or less counts.
               if(scrollX + this.getWidth() >= lastChild.getRight()) {
                  this.endPageReached = true;
                  text = "Release\nto\nload\nnext\nchapter";
               } else {
                  text = "Pull\nto\nload\nnext\nchapter";
               }
            } else if(scrollX <= 0) {
               this.endPageReached = true;
               text = "Release\nto\nload\nnext\nchapter";
            } else {
               text = "Pull\nto\nload\nnext\nchapter";
            }
         } else {
            // Vertical mode never sets the flag, so it only shows the pull text.
            text = "Pull\nto\nload\nnext\nchapter";
         }

         endInfo.setText(text);
      }

   }

   /**
    * Valid pages exclude the adapter's extra views: 12 children with 1 extra give 11 pages,
    * indices 0–10. The result is never below 0.
    */
   private int getNumValidImageCount() {
      return this.adapter != null?Math.max(0, this.getChildCount() - this.adapter.getExtraCount()):Math.max(0, this.getChildCount());
   }

   @Override
   public void computeScroll() {
      // Runs on every scroll frame, so the adapter is asked to load around the current page
      // continuously.
      this.notifyAdapterOfScreen();
      if(this.scroller != null && this.scroller.computeScrollOffset()) {
         this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
         this.postInvalidate();
         // While the animation runs, currentScreen already takes the target so the info text shows
         // the destination page early.
         if(this.pendingScreen != -1) {
            this.currentScreen = Math.max(0, Math.min(this.pendingScreen, this.getNumValidImageCount() - 1));
            this.updateInfoText();
         }
      } else if(this.pendingScreen != -1) {
         this.currentScreen = Math.max(0, Math.min(this.pendingScreen, this.getNumValidImageCount() - 1));
         this.updateInfoText();
         this.notifyScreenChanged();
         this.pendingScreen = -1;
      }

   }

   /**
    * Arguments are (duration, index), the reverse of scrollToIndex; in guide mode the request is
    * ignored so panel navigation is not disturbed.
    */
   public void scrollToPageUnlessGuided(int duration, int index) {
      if(!guideMode) {
         this.scrollToIndex(index, duration);
      }

   }

   public final void notifyAdapterOfScreen() {
      if(this.adapter != null) {
         this.adapter.loadAround(this.currentScreen);
      }

   }

   /**
    * Everything here, including guide visibility and neighbour rescaling, runs only when a screen
    * switch listener is set.
    */
   public final void notifyScreenChanged() {
      if(this.screenSwitchListener != null) {
         // The listener hears only actual changes; returning to the already reported page does not
         // report again.
         if(this.lastReportedScreen != this.currentScreen) {
            this.screenSwitchListener.onScreenChanged(this.currentScreen);
            this.lastReportedScreen = this.currentScreen;
         }

         this.updateGuideVisibility();
         // In horizontal mode the next loaded page is reset to its fit scale so it appears
         // unzoomed when reached.
         int neighbour = this.currentScreen + 1;
         if(this.horizontal && neighbour < this.getNumValidImageCount() && this.getPageView(neighbour) != null && this.getPageView(neighbour).getDrawable() != null) {
            this.getPageView(neighbour).applyFitScale();
         }

         // The previous loaded page is reset too: centered scale in vertical mode, fit scale in
         // horizontal mode.
         neighbour = this.currentScreen - 1;
         if(neighbour >= 0 && this.getPageView(neighbour) != null && this.getPageView(neighbour).getDrawable() != null) {
            if(!this.horizontal) {
               this.getPageView(neighbour).applyCenteredScale();
            } else {
               this.getPageView(neighbour).applyFitScale();
            }
         }
      }

   }

   /**
    * Tracks pinch state for the pager; the first onScale of each pinch re-aligns the strip with
    * the current page using a distance-based duration.
    */
   public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
      public boolean scaleStarted = false;

      @Override
      public void onScaleEnd(ScaleGestureDetector detector) {
         PageGroup.this.scaling = false;
         this.scaleStarted = false;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
         // scaleStarted makes the re-alignment happen once per pinch rather than on every scale
         // step.
         if(this.scaleStarted) {
            PageGroup.this.scrollToIndex(PageGroup.this.currentScreen, -1);
            this.scaleStarted = false;
         }

         return true;
      }

      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
         PageGroup.this.scaling = true;
         this.scaleStarted = true;
         return true;
      }
   }

   /**
    * Handles confirmed single taps outside guide mode; in guide mode taps are handled by the
    * ACTION_UP path of handleTouch instead.
    */
   public class TapListener extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent event) {
         float x = event.getX();
         if(!PageGroup.guideMode) {
            if(PageGroup.this.horizontal) {
               // Horizontal taps split the view width in thirds: with width 900, 300–600 reports a
               // single tap, under 300 moves back and 600 or more moves forward. Vertical mode
               // reports a single tap anywhere.
               if(x >= ZoomableImageView.viewWidth / 3.0F && x < ZoomableImageView.viewWidth * 2.0F / 3.0F) {
                  if(PageGroup.this.singleTapListener != null) {
                     PageGroup.this.singleTapListener.onSingleTap();
                  }
               } else if(x > 0.0F && x < ZoomableImageView.viewWidth / 3.0F) {
                  PageGroup.this.moveBackward(-1);
               } else if(x >= ZoomableImageView.viewWidth * 2.0F / 3.0F) {
                  PageGroup.this.moveForward(-1);
               }
            } else if(PageGroup.this.singleTapListener != null) {
               PageGroup.this.singleTapListener.onSingleTap();
            }
         }

         return super.onDoubleTap(event);
      }
   }

   public interface OnNextChapterListener {
      /**
       * Receives the id of the adapter's next chapter when the end page is released.
       */
      void onNextChapter(long chapterId);
   }

   public interface OnScreenSwitchListener {
      void onScreenChanged(int screen);
   }

   public interface OnSingleTapListener {
      void onSingleTap();
   }
}
