/*
 * Draws a page image through an image matrix and supports pinch zoom, one-finger panning,
 * double-tap zoom and a guide mode that moves the view from panel to panel. computeFitScale gives
 * the fitted page (baseScale, offsetX, offsetY, scaledWidth, scaledHeight), and scale is the zoom
 * relative to that fit. Every gesture and animator changes the one shared matrix and writes it
 * back with setImageMatrix. Panels come from a GuideModeListener, keyed by the screen number held
 * in the view's tag. In guide mode, navigatePanel builds an overlay path around the current panel,
 * onDraw fills that path, and the matrix jumps or animates to the panel.
 */
package app.manga.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.api.PanelPolygon;

import com.obvovan.viewmanga.PageGroup;
import com.elbenia.obvovan.R;

import java.util.Vector;

/*
 * The ZoomableImageView supports Guide Mode with navigatePanel which centers the image 
 * on the given panel in the screen.
 * 
 * Supports zoom and pan gestures.  
 *  
 * Side and top of view will 'stick' to panel image if the viewport is wider or taller than scaled content image.
 */
public class ZoomableImageView extends AppCompatImageView implements View.OnTouchListener {
    /**
     * Used three ways: as the pinch-zoom cap, as the double-tap zoom factor and as the padding
     * passed to fitToBounds.
     */
    private static final float SCROLL_PADDING = 2.618f;
    /**
     * Number of matrix updates one animation makes, with one update per posted frame.
     */
    private static final int FRAME_COUNT = 7;
    /**
     * Static, so all instances share the size most recently measured in onMeasure.
     */
    public static int viewWidth;
    public static int viewHeight;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public Matrix matrix;
    /**
     * 0 is idle, 1 is one-finger drag (set on ACTION_DOWN) and 2 is pinch (set in onScaleBegin);
     * only 1 pans.
     */
    public int touchMode;
    public int lastViewHeight;
    public int lastViewWidth;
    public float[] matrixValues;
    public boolean scaling;
    /**
     * Size of the fitted page at scale 1; code multiplies it by scale to get the current on-screen
     * size.
     */
    public float scaledWidth;
    public float scaledHeight;
    public float baseScale;
    public int panelIndex;
    /**
     * Zoom relative to baseScale, so 1 means fitted; pinching keeps it between 1 and
     * SCROLL_PADDING.
     */
    public float scale;
    public int imageWidth;
    public int imageHeight;
    public Paint paint;
    public Path path;
    public PointF lastTouch = new PointF();
    public PointF startTouch = new PointF();
    public GuideModeListener guideListener;
    public float offsetX;
    public float offsetY;

    public ZoomableImageView(Context context) {
        super(context);
        this.paint = new Paint();
        this.path = new Path();
        init(context);
        resetState();
    }

    /**
     * Feeds the gesture detectors and pans the image on single-finger drags.
     */
    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        // Order matters here since when scale gesture happens both detectors
        // will get a call.  Scale has to go first.
        if (!PageGroup.guideMode) {
            scaleDetector.onTouchEvent(ev);
            if (!scaleDetector.isInProgress()) {
                gestureDetector.onTouchEvent(ev);
            }
        }
        
        // Raw view coordinates; deltas between these points are applied to the matrix as
        // post-translations.
        PointF imagePoint = new PointF(ev.getX(), ev.getY());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(imagePoint);
                startTouch.set(lastTouch);
                // In guide mode a drag never starts, so the image does not move under the finger.
                touchMode = !PageGroup.guideMode ? 1 : 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1 && !PageGroup.guideMode) {
                    if (!PageGroup.hasScrollDelta) {
                        float deltaX = imagePoint.x - lastTouch.x;
                        float deltaY = imagePoint.y - lastTouch.y;
                        // Example: with a view 1080 wide and scaledWidth 1080, at scale 1 the
                        // delta is 0, so there is no sideways pan; at scale 2 the content is 2160
                        // wide and the full delta is applied.
                        deltaX = getPanDelta(deltaX, viewWidth, scaledWidth * scale);
                        deltaY = getPanDelta(deltaY, viewHeight, scaledHeight * scale);
                        matrix.postTranslate(deltaX, deltaY);
                        clampTranslation();

                        // lastTouch is only advanced when a move was applied, so each move pans by
                        // the step since the last applied one.
                        lastTouch.set(imagePoint.x, imagePoint.y);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
            default:
                // Any other action, such as a second pointer or cancel, ends the drag.
                touchMode = 0;
                break;
        }
        // The matrix is written back on every event, including changes made by the scale listener.
        setImageMatrix(matrix);
        return super.dispatchTouchEvent(ev);
    };

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Hands the event to the ImageView's own handling so click behaviour is kept.
        return super.onTouchEvent(ev);
    }
    
    public boolean isZoomed() {
        return scale > 1.0f;
    }    

    /** Detects if image is all the way to bottom of view. */
    public boolean isAtBottomEdge() {
        matrix.getValues(matrixValues);
        // The page bottom is the Y translation plus the current page height.
        float bottomY = matrixValues[Matrix.MTRANS_Y] + (scaledHeight * scale);
        return bottomY <= viewHeight;
    }

    public boolean isAtLeftEdge() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MTRANS_X] >= 0;
    }

    /** Detects if image is at either the left or the right edge of view. */
    public boolean isAtHorizontalLimit() {
        matrix.getValues(matrixValues);
        // True when the page's left edge is at or right of the view's left edge; the next flag is
        // true when its right edge is at or left of the view's right edge.
        boolean lessThanScreenWidth = matrixValues[Matrix.MTRANS_X] >= 0;
        boolean greaterThanScreenWidth = matrixValues[Matrix.MTRANS_X]
                + (scaledWidth * scale) <= viewWidth;
        return lessThanScreenWidth || greaterThanScreenWidth;
    }
    
    public boolean isAtRightEdge() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MTRANS_X] + (scaledWidth * scale) <= viewWidth;
    }

    public boolean isAtTopEdge() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MTRANS_Y] >= 0;
    }

    /**
     * Call when panel collection has shrunk in size and current panel index may be well above
     * collection bounds.
     */
    public void clampPanelIndex() {
        // With no panels, min gives -1 and max raises it to 0.
        panelIndex = Math.max(Math.min(panelIndex, getPanelSize() - 1), 0);
    }

    private int getScreenNum() {
        // The tag must be an Integer screen number; a tag of another type throws
        // ClassCastException, and a missing tag gives -1.
        return getTag() != null ? (Integer) getTag() : -1;
    }

    /** Shows first Panel polygon if has Panels. */
    public void goToFirstPanel() {
        panelIndex = 0;
    }

    /**
     * Sets the current zoom relative to the fit scale.
     * 
     * @param currentScale denotes the scaling size difference pass this to allow panning when
     *        scaled beyond fit View.
     */
    public void setCurrentScale(float currentScale) {
        this.scale = currentScale;
    }

    public void setOnGuideModeListener(GuideModeListener listener) {
        guideListener = listener;
    }

    /** Shows last Panel polygon if has Panels. */
    public void goToLastPanel() {
        // With no panels this sets -1; navigatePanel later clamps it back to 0.
        panelIndex = getPanelSize() - 1;
    }

    public void clearPath() {
        if (path != null) {
            path.reset();
        }
    }

    /**
     * Compute the baseScale to fit page in the view.
     *
     * Portrait: Fit whole page
     * Landscape: Fit on Width
     */
    public final void computeFitScale() {
        Drawable fullImage = getDrawable();

        // Returns without changing any field, so the previous fit values stay in use.
        if (fullImage == null || fullImage.getIntrinsicWidth() == 0
                || fullImage.getIntrinsicHeight() == 0) {
            return;
        }

        imageWidth = fullImage.getIntrinsicWidth();
        imageHeight = fullImage.getIntrinsicHeight();

        // Example: for a 1080x1920 view and a 1000x1500 image, scaleX is 1.08 and scaleY 1.28. In
        // portrait, baseScale is 1.08, offsetY is (1920-1620)/2=150, scaledHeight is 1620, offsetX
        // is 0 and scaledWidth is 1080.
        float scaleX = viewWidth / (float)imageWidth;
        float scaleY = viewHeight / (float)imageHeight;
        int orientation = getResources().getConfiguration().orientation;
        if(Configuration.ORIENTATION_PORTRAIT == orientation) { // Fit whole page
            baseScale = Math.min(scaleX, scaleY);
            offsetY =  (viewHeight - (baseScale * imageHeight)) / 2;
            scaledHeight = viewHeight - (offsetY * 2);
        }
        else { // Fit On Width
            // In landscape the page fills the width and may be taller than the view, so it starts
            // at the top with no vertical offset.
            baseScale = scaleX;
            offsetY = 0;
            scaledHeight = imageHeight * baseScale;
        }
        offsetX = (viewWidth - (baseScale * imageWidth)) / 2;
        scaledWidth = viewWidth - (offsetX * 2);
    }

    /**
     * Scales the image to the fit scale and translates it by the fit offsets.
     */
    public void applyFitScale() {
        computeFitScale();
        // Resetting scale to 1 marks the fitted state, which isZoomed and the pinch limits rely
        // on.
        scale = 1.0f;
        matrix.setScale(baseScale, baseScale);
        matrix.postTranslate(offsetX, offsetY);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Applies the fit scale, centering the image horizontally and aligning it
     * to the bottom of the view.
     */
    public void applyCenteredScale() {
        computeFitScale();
        scale = 1.0f;

        float scaleX = scale * baseScale;
        float scaleY = scaleX;
        float transX = (viewWidth - (imageWidth * scaleX)) / 2;
        // Puts the page bottom on the view bottom; for a page taller than the view this value is
        // negative and its top is off-screen.
        float transY = viewHeight - (scaleY * imageHeight);

        matrix.setScale(baseScale, baseScale);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
        invalidate();
    }
    
    /** Returns the drag distance, or 0 when the content fits in the view along this axis. */
    public final float getPanDelta(float distance, float viewMetric, float contentMetric) {
        float pixelsToScroll = 0;
        if (viewMetric >= contentMetric) {
            pixelsToScroll = 0;
        }
        else {
            pixelsToScroll = distance;
        }

        return pixelsToScroll;
    }

    /** Makes any needed camera adjustments after panning image on user drag motions. */
    public final void clampTranslation() {
        matrix.getValues(matrixValues);
        float translateX = matrixValues[Matrix.MTRANS_X];
        float translateY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getBoundsCorrection(translateX, viewWidth, scaledWidth * scale);
        float fixTransY = getBoundsCorrection(translateY, viewHeight, scaledHeight * scale);
        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Returns the Distance translation  left/right and up/down to not Overflow image Bounds:
     *   Bottom
     *   Top 
     *   Left 
     *   Right
     * 
     * Gutters are allowed only if the panned object is smaller than the view in that dimension.
     */
    public final float getBoundsCorrection(float translate, float viewSize, float scaledImageSize) {
        float minTranslate;
        float maxTranslate;
        // If the page fits inside the view, it may sit anywhere within the gutter. If it is
        // larger, it must cover the view. Example: view 1080, content 2160, translate 100 gives a
        // range of -1080 to 0 and returns -100.
        if (scaledImageSize <= viewSize) {
            minTranslate = 0;
            maxTranslate = viewSize - scaledImageSize;
        }
        else {
            minTranslate = viewSize - scaledImageSize;
            maxTranslate = 0;
        }
        if (translate < minTranslate) {
            return -translate + minTranslate;
        }
        else if (translate > maxTranslate) {
            return -translate + maxTranslate;
        }
        return 0;
    }    

    /** Resets the local View Data. */
    public void resetState() {
        // Neither the matrix nor the overlay path is reset here.
        panelIndex = 0;
        touchMode = 0;
        baseScale = 0;
        offsetX = 0;
        offsetY = 0;
        scale = 1f;
        imageWidth = 0;
        imageHeight = 0;
        scaling = false;
    }

    /** Whether the current screen has any panels. */
    public boolean hasPanels() {
        return getPanelSize() > 0;
    }

    public boolean hasNextPanel() {
        return panelIndex < getPanelSize() - 1;
    }

    public boolean hasPreviousPanel() {
        return panelIndex > 0;
    }

    public final void init(Context context) {
        // Clickable so the view receives the full touch sequence.
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Passing true tells the detector to ignore multi-touch, so a pinch is not taken as a
        // double tap.
        gestureDetector = new GestureDetector(context, new GestureListener(), null, true);
        matrix = new Matrix();
        matrixValues = new float[9];
        // setImageMatrix only controls drawing when the scale type is MATRIX.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);
        this.paint.setColor(context.getResources().getColor(R.color.popup_gray));
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStyle(Paint.Style.FILL);
    }

    // Scales and translates so the current panel's center lands on the given point
    public final void moveToPanel(Point centerPt, boolean instant) {
        if (getCurrentPanel() != null) {
            // The panel's scale is an absolute matrix scale, not one relative to the fit.
            float newScale = getCurrentPanel().getScale();

            Point panelPoint = getCurrentPanel().getCenter();
            // Example: with centerPt (540,960), panel center (400,300) and newScale 2, the
            // translation is (-260,360).
            float newTransX = centerPt.x - (panelPoint.x * newScale);
            float newTransY = centerPt.y - (panelPoint.y * newScale);

            if (instant) {
                // Divided by baseScale so scale stays relative to the fit.
                scale = newScale / baseScale;
                matrix.setScale(newScale, newScale);
                matrix.postTranslate(newTransX, newTransY);
                setImageMatrix(matrix);
            }
            else {
                new MatrixAnimator(newScale, newTransX, newTransY).run();
            }
        }
    }

    private PanelPolygon getCurrentPanel() {
        // Without a listener there is no panel, and getPanelSize reports 0.
        return guideListener != null ? guideListener
                .getPanel(getScreenNum(), panelIndex) : null;
    }

    private int getPanelSize() {
        return guideListener != null ? guideListener.getPanelCount(getScreenNum()) : 0;
    }

    /**
     * Guide Mode -- On first entry, should be called with step value of 0 for initialization
     * Resets Image Scale and center point to fit panelPolygon.  
     *   
     * The area outside the panel polygon is filled with the overlay paint.
     */
    public void navigatePanel(final int step, boolean instant) {
        // A step of 0 moves nowhere and only rebuilds the overlay and position for the current
        // panel.
        if (step > 0 && hasNextPanel()) {
            panelIndex += 1;
        }
        else if (step < 0 && hasPreviousPanel()) {
            panelIndex -= 1;
        }
        // Keeps the index valid when the panel count has dropped since the last call.
        panelIndex = Math.max(Math.min(panelIndex, getPanelSize() - 1), 0);

        path.reset();
        if (guideListener != null
                && guideListener.getPanelCount(getScreenNum()) > 0
                && getCurrentPanel() != null) {
            Vector<Point> polyPoints =
                    getCurrentPanel().fitToBounds(imageWidth, imageHeight, viewWidth, viewHeight,
                            SCROLL_PADDING);

            // The polygon and the view rectangle are joined through the origin into one path, and
            // onDraw fills that shape with the overlay paint.
            path.moveTo(0, 0);
            for (int i = 0; i < polyPoints.size(); i++) {
                path.lineTo(polyPoints.get(i).x, polyPoints.get(i).y);
            }

            // Closes polygon with end anchor point
            path.lineTo(polyPoints.get(0).x, polyPoints.get(0).y);
            path.lineTo(0, 0);

            // Covers the view bounds rect
            path.lineTo(0, viewHeight);
            path.lineTo(viewWidth, viewHeight);
            path.lineTo(viewWidth, 0);
            path.lineTo(0, 0);

            // The polygon's centroid is used as the view point where moveToPanel places the
            // panel's center.
            Point polyCenter = PanelPolygon.centroid(polyPoints);

            moveToPanel(polyCenter, instant);
        }
        // Invalidated even without panels, so a path that was just reset removes the old overlay
        // from the screen.
        invalidate();
    }

    /**
     * To allow for image(s) to appropriate Default/Zoomed Scaling and Translation 
     * from the current scale.
     */
    public void applyCurrentScale() {
        computeFitScale();
        float scaleX = baseScale * scale;
        float scaleY = scaleX;
        float transX = (viewWidth - (imageWidth * scaleX)) / 2;
        // X is centered even when negative, but Y is clamped to 0, so a page taller than the view
        // starts at its top. Example: a 1000-wide image at baseScale 1.08 and scale 2 is 2160
        // wide, so transX is -540.
        float transY = Math.max(0, (viewHeight - (imageHeight * scaleY)) / 2);

        matrix.setScale(scaleX, scaleY);
        matrix.postTranslate(transX, transY);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Clears the panel path and restores the image either at the current scale
     * or, animated, at the fit scale.
     */
    public void resetView(boolean centerOrigin) {
        path.reset();

        if (centerOrigin) {
            applyCurrentScale();
        }
        else {
            // The animator reads its start values when constructed; posting only delays the first
            // frame.
            post(new MatrixAnimator(baseScale, offsetX, offsetY));
        }
    }

    /**
     * Double tap: when zoomed, animates back to the fit size; otherwise zooms
     * to the pinch maximum centered at the touch point.
     */
    private void showScaledImage(MotionEvent e) {
        float origX;
        float origY;
        float origWidth;
        float origHeight;

        RectF fromRect;
        RectF toRect;

        float maxOffsetX = viewWidth / 2;
        float maxOffsetY = viewHeight / 2;

        float fitOffsetX = 0;
        float fitOffsetY = 0;
        
        // Zoomed: animate back to the fitted size. Otherwise: zoom to the pinch cap around the
        // tapped point.
        if (scale > 1) {
            matrix.getValues(matrixValues);
            origX = matrixValues[Matrix.MTRANS_X];
            origY = matrixValues[Matrix.MTRANS_Y];

            origWidth = matrixValues[Matrix.MSCALE_X] * imageWidth;
            origHeight = matrixValues[Matrix.MSCALE_Y] * imageHeight;

            float fitX = offsetX;
            if(fitX > offsetX) {
                fitX = offsetX;
            }
            // Maps the view's vertical center into the fitted page height, then the two clamps
            // keep the result between the top offset and the bottom gutter.
            float fitY = maxOffsetY - ((Math.abs(origY) + maxOffsetY) / origHeight) * scaledHeight;
            if(fitY > offsetY) {
                fitY = offsetY;
            }
            if(fitY < viewHeight - (offsetY + scaledHeight)) {
                fitY = viewHeight - (offsetY + scaledHeight);
            }

            fromRect = new RectF(origX, origY, origWidth + origX, origHeight + origY);
            toRect = new RectF(fitX, fitY,
                    fitX + scaledWidth,
                    fitY + scaledHeight);
            new RectAnimator(fromRect, toRect).run();
        }
        else {
            matrix.getValues(matrixValues);
            origX = matrixValues[Matrix.MTRANS_X];
            origY = matrixValues[Matrix.MTRANS_Y];
            origWidth = matrixValues[Matrix.MSCALE_X] * imageWidth;
            origHeight = matrixValues[Matrix.MSCALE_Y] * imageHeight;

            fromRect = new RectF(origX, origY, origWidth + origX, origHeight + origY);
            // The same factor as the pinch cap, so a double tap zooms to the largest pinch zoom.
            float newSize = baseScale * SCROLL_PADDING;
            float newWidth = imageWidth * newSize;
            float newHeight = imageHeight * newSize;

            // Moves the tapped point toward the view center. Example: view 1080, tap x 900, origX
            // 0 gives newX -1816.2; newWidth is 2827.4, and because the right edge would end at
            // 1011.2 the clamp below sets newX to -1747.4.
            float newX = maxOffsetX - ((e.getX() - origX) * SCROLL_PADDING);
            if (newX > fitOffsetX) {
                newX = fitOffsetX;
            }
            if (newX + newWidth < viewWidth) {
                newX = viewWidth - newWidth;
            }
            float newY = maxOffsetY - ((e.getY() - origY) * SCROLL_PADDING);

            if (newY > fitOffsetY) {
                newY = fitOffsetY;
            }
            if (newY + newHeight < viewHeight) {
                newY = viewHeight - newHeight;
            }
            toRect = new RectF(newX, newY, newWidth + newX, newHeight + newY);
            new RectAnimator(fromRect, toRect).run();
        }
    }

    // Animates the matrix toward a target scale and translation over FRAME_COUNT frames
    public class MatrixAnimator implements Runnable {
        public int frame = 0;
        /**
         * Field initializers run before the constructor, so this is the absolute scale in effect
         * when the animator is created.
         */
        public float startScale = scale * baseScale;
        public float stepX;
        public float stepY;
        public float stepScale;
        public float translateX = 0.0F;
        public float translateY = 0.0F;

        public MatrixAnimator(float destScale, float destX, float destY) {
            matrix.getValues(matrixValues);
            translateX = matrixValues[Matrix.MTRANS_X];
            translateY = matrixValues[Matrix.MTRANS_Y];
            // Linear steps, so after FRAME_COUNT runs the matrix lands on the target.
            stepX = (destX - translateX) / FRAME_COUNT;
            stepY = (destY - translateY) / FRAME_COUNT;
            stepScale = (destScale - startScale) / FRAME_COUNT;
        }

        @Override
        public void run() {
            translateX += stepX;
            translateY += stepY;
            startScale += stepScale;
            // Keeps scale relative to the fit on every frame, so gestures during the animation see
            // a consistent zoom.
            scale = startScale / baseScale;
            matrix.setScale(startScale, startScale);
            matrix.postTranslate(translateX, translateY);
            setImageMatrix(matrix);
            frame++;
            // The first run happens wherever the caller invokes it (moveToPanel calls run
            // directly); the remaining frames are posted to the view's message queue.
            if (frame < FRAME_COUNT) {
                post(this);
            }
        }
    }

    public class RectAnimator implements Runnable {
        public int frame = 0;
        public RectF fromRect;
        public RectF toRect;

        public RectAnimator(RectF fromRect, RectF toRect) {
            this.fromRect = fromRect;
            this.toRect = toRect;
        }

        public final void applyRect(RectF dstRect) {
            float dstWidth = dstRect.right - dstRect.left;
            float dstHeight = dstRect.bottom - dstRect.top;
            // Width and height are scaled separately, so the matrix follows the rect exactly.
            float scaleWidth = (dstWidth / imageWidth);
            float scaleHeight = (dstHeight / imageHeight);
            matrix.setScale(scaleWidth, scaleHeight);
            matrix.postTranslate(dstRect.left, dstRect.top);
            // The relative zoom comes from the smaller axis.
            float scaleFactor = Math.min(dstWidth / imageWidth, dstHeight / imageHeight);
            scale = scaleFactor / baseScale;
            setImageMatrix(matrix);
        }

        @Override
        public void run() {
            // Frame 0 gives fromRect, so FRAME_COUNT+1 rects are applied and the last one equals
            // toRect.
            RectF step = interpolateRect();
            applyRect(step);
            frame++;
            if (frame <= FRAME_COUNT) {
                post(this);
            }
        }

        public final RectF interpolateRect() {
            RectF rect = new RectF();
            // Clamped so frame can never push the interpolation past toRect.
            frame = Math.max(0, Math.min(frame, FRAME_COUNT));
            rect.left = fromRect.left + ((toRect.left - fromRect.left) / FRAME_COUNT) * frame;
            rect.top = fromRect.top + ((toRect.top - fromRect.top) / FRAME_COUNT) * frame;
            rect.right = fromRect.right + ((toRect.right - fromRect.right) / FRAME_COUNT) * frame;
            rect.bottom = fromRect.bottom + ((toRect.bottom - fromRect.bottom) / FRAME_COUNT) * frame;
            return rect;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The overlay is only drawn when there is a path and a page.
        if (path != null && !path.isEmpty() && getDrawable() != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);

        // The spec sizes are used directly as the view size that all layout and bounds math relies
        // on.
        viewWidth = MeasureSpec.getSize(wSpec);
        viewHeight = MeasureSpec.getSize(hSpec);

        //
        // Rescales image on screen size change.
        //
        if (lastViewWidth != viewWidth || lastViewHeight != viewHeight) {
            // A zero size leaves lastView* unchanged, so the rescale is tried again on the next
            // measure.
            if (viewWidth != 0 && viewHeight != 0) {
                lastViewHeight = viewHeight;
                lastViewWidth = viewWidth;
                applyCurrentScale();
                if (PageGroup.guideMode) {
                    // After a size change in guide mode, the current panel is placed again right
                    // away, with no animation.
                    navigatePanel(0, true);
                }
            }
        }
    }

    public interface GuideModeListener {
        PanelPolygon getPanel(int screenNum, int panelIndex);

        int getPanelCount(int screenNum);
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float previousScale = scale;
            float scaleFactor = detector.getScaleFactor();
            scale = scale * scaleFactor;
            // Example: scale 2.5 and factor 1.1 give 2.75, which is capped at 2.618, so the factor
            // becomes 2.618/2.5=1.0472 and the matrix ends exactly at the cap.
            if (scale > SCROLL_PADDING) {
                scale = SCROLL_PADDING;
                scaleFactor = SCROLL_PADDING / previousScale;
            }
            else if (scale < 1) {
                scale = 1;
                scaleFactor = 1 / previousScale;
            }
            // If the zoomed page still fits the view on an axis, it scales around the view center;
            // otherwise it scales around the fingers.
            if (((scaledWidth * scale) <= viewWidth) || ((scaledHeight * scale) <= viewHeight)) {
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2,  viewHeight / 2);
            }
            else {
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            }
            clampTranslation();
            // scaling is true during the gesture, so each event counts as handled and the detector
            // reports a fresh step factor.
            return scaling;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Setting 2 stops the drag branch in dispatchTouchEvent from panning during a pinch.
            touchMode = 2;
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps only arrive outside guide mode, because dispatchTouchEvent does not feed
            // the detectors in guide mode.
            showScaledImage(e);
            return true;
        }
    }
}
