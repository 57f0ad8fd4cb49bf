/*
 * Displays one manga page in an ImageView positioned by its own Matrix. Outside guide mode it
 * supports dragging, pinch zoom and double-tap zoom; in guide mode it shows the page one panel at
 * a time. dispatchTouchEvent feeds the scale and double-tap detectors, translates the matrix while
 * dragging and clamps it with fixTrans. Scale is kept relative to scaleBase, the fit-to-view scale
 * that computeInitParameters derives from the drawable size and the static view size set in
 * onMeasure. In guide mode the listener supplies panels for the screen number held in the view
 * tag; onGuideMode builds a gray mask that onDraw paints, and animates the matrix toward the panel
 * over seven posted frames.
 */
package com.obvovan.viewmanga;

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
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.obvovan.api.Panel;
import com.elbenia.obvovan.R;

import java.util.Vector;

public class MangaPageImageView extends ImageView implements View.OnTouchListener {
    /**
     * Pointer position at the previous applied drag step; each ACTION_MOVE delta is measured from
     * it.
     */
    private PointF last = new PointF();
    private PointF start = new PointF();
    /**
     * Limits for currentScaleRelative enforced in onScale; the maximum is also the double-tap zoom
     * target and is passed to getMaskPolygon.
     */
    private final float minScaleRelative = 1.F;
    private final float maxScaleRelative = 2.618F;
    /**
     * Static, so every instance shares the size written by the most recent onMeasure.
     */
    public static int viewWidth, viewHeight;
    private int oldMeasuredWidth;
    private int oldMeasuredHeight;
    /**
     * Absolute matrix scale divided by scaleBase; 1 means the page is at its fitted size.
     */
    private float currentScaleRelative;
    /**
     * Index into this screen's panels; onGuideMode clamps it to 0..panelSize-1, and to 0 when
     * there are no panels.
     */
    private int currentPanel;
    public float scaleBase;
    /**
     * Blank margin on each side at base scale; fitToScreenAndLocate and exitGuideMode use these as
     * the translation.
     */
    private float redundantXSpace;
    private float redundantYSpace;
    /**
     * Page size in view pixels at base scale; multiplied by currentScaleRelative to get the
     * current size.
     */
    private float origWidth;
    private float origHeight;
    /**
     * Scratch buffer reused for every matrix.getValues call.
     */
    private float[] m;
    private Matrix matrix;
    private Paint maskPaint = new Paint();
    private Path maskPath = new Path();
    private int mode;
    /**
     * Intrinsic drawable size; stays 0 until a drawable with a positive size is seen by
     * computeInitParameters.
     */
    private int bmWidth, bmHeight;
    /**
     * True between onScaleBegin and onScaleEnd; onScale returns it to the detector.
     */
    private boolean isScaling;

    private OnGuideModeListener guideModeListener;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector doubleTapDetector;

    // We can be in one of these 3 states
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    public MangaPageImageView(Context context) {
        super(context);
        sharedConstructing(context);
        init();
    }

    public MangaPageImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
        init();
    }

    public void setOnGuideModeListener(OnGuideModeListener guideModeListener) {
        this.guideModeListener = guideModeListener;
    }

    public void init() {
        currentPanel = 0;
        mode = NONE;
        scaleBase = redundantXSpace = redundantYSpace = 0;
        currentScaleRelative = 1.0f;
        bmWidth = bmHeight = 0;
        isScaling = false;
    }

    private void sharedConstructing(Context context) {

        // Being clickable makes the inherited onTouchEvent consume the gesture, so later events of
        // the stream keep arriving.
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Null handler plus ignoreMultitouch true, so a second finger does not produce double
        // taps.
        doubleTapDetector = new GestureDetector(context, new DoubleTapListener(), null, true);
        matrix = new Matrix();
        m = new float[9];
        // setImageMatrix only affects drawing under the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(this);

        maskPaint.setColor(context.getResources().getColor(R.color.popup_gray));
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        maskPaint.setStrokeJoin(Paint.Join.ROUND);
        maskPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The tag must hold an Integer if set, or the cast throws; -1 means no tag.
     */
    private int getScreenNum() {
        return (getTag() != null) ? (Integer) getTag() : -1;
    }


    // Panel Part ---------------------------------------------------------------------------------
    private int getPanelSize() {
        return (guideModeListener != null) ? guideModeListener.getPanelSize(getScreenNum()) : 0;
    }

    private Panel getCurrentPanel() {
        return (guideModeListener != null) ? guideModeListener.getPanel(getScreenNum(), currentPanel) : null;
    }

    // Touch Event section ------------------------------------------------------------------------
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In guide mode neither detector runs, so pinch and double-tap are disabled and the matrix
        // changes only through onGuideMode.
        if (!PageGroup.guideMode) {

            scaleDetector.onTouchEvent(event);
            // no double tap while scaling is in progress
            if (!scaleDetector.isInProgress()) {
                doubleTapDetector.onTouchEvent(event);
            }
        }

        PointF curr = new PointF(event.getX(), event.getY());

        // getAction keeps pointer-index bits, so secondary pointer events fall through to default,
        // which ends a drag once a second finger lands.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                last.set(curr);
                start.set(last);

                if (PageGroup.guideMode)
                    mode = NONE;
                else
                    mode = DRAG;
                break;


            case MotionEvent.ACTION_MOVE:
                // Dragging applies only after an ACTION_DOWN set DRAG, and not while PageGroup
                // reports a scroll delta.
                if (mode == DRAG && !PageGroup.guideMode && !PageGroup.hasScrollDelta) {

                    float deltaX = curr.x - last.x;
                    float deltaY = curr.y - last.y;
                    // An axis whose scaled content fits inside the view gets a zero delta; e.g.
                    // content 1080 wide in a 1080 view cannot be dragged sideways.
                    float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * currentScaleRelative);
                    float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * currentScaleRelative);

                    matrix.postTranslate(fixTransX, fixTransY);
                    // The delta can still push an edge past the view, so the result is clamped
                    // back.
                    fixTrans();
                    last.set(curr.x, curr.y);
                }

                break;

            case MotionEvent.ACTION_UP:
                mode = NONE;
                break;

            default:
                mode = NONE;
                break;
        }

        // Applied on every event because the detectors above may have changed the matrix too.
        setImageMatrix(matrix);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (viewSize >= contentSize) {
            return 0;
        }
        return delta;
    }

    public void setCurrentScale(float currentScale) {
        this.currentScaleRelative = currentScale;
    }

    public boolean isImageZoomIn() {
        return (currentScaleRelative > 1.F);
    }

    private void fixTrans() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, viewWidth, origWidth * currentScaleRelative);
        float fixTransY = getFixTrans(transY, viewHeight, origHeight * currentScaleRelative);

        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Returns the shift that brings trans into the allowed range. For view 1000 and content 1500
     * the range is -500..0, so trans -600 gives +100; for content 800 the range is 0..200, so
     * trans 250 gives -50.
     */
    private float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    /**
     * True when the page's left edge is at or inside the view's left edge, so no more panning left
     * is possible.
     */
    public boolean isViewOutOfImageLeftBoundary() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        return transX >= 0;
    }

    public boolean isViewOutOfImageRightBoundary() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        return (transX + origWidth * currentScaleRelative) <= viewWidth;
    }

    public boolean isViewOutOfImageTopBoundary() {
        matrix.getValues(m);
        float transY = m[Matrix.MTRANS_Y];
        return transY >= 0;
    }

    public boolean isViewOutOfImageBottomBoundary() {
        matrix.getValues(m);
        float transY = m[Matrix.MTRANS_Y];
        return (transY + origHeight * currentScaleRelative) <= viewHeight;
    }

    public boolean isViewOutOfImageLeftOrRightBoundary() {
        matrix.getValues(m);
        float transX = m[Matrix.MTRANS_X];
        return transX >= 0 || (transX + origWidth * currentScaleRelative) <= viewWidth;
    }

    public boolean isViewOutOfImageTopOrBottomBoundary() {
        return isViewOutOfImageTopBoundary() || isViewOutOfImageBottomBoundary();
    }


    // This section is designed to be used with GuideModeOn----------------------------------------
    public void resetCurrentPanelToFirst() {
        currentPanel = 0;
    }

    /**
     * Gives -1 when the listener reports no panels.
     */
    public void resetCurrentPanelToLast() {
        currentPanel = getPanelSize() - 1;
    }

    /**
     * With no panels the inner min yields -1 and the max lifts it to 0.
     */
    public void resetCurrentPanel() {
        currentPanel = Math.max(Math.min(currentPanel, getPanelSize() - 1), 0);
    }

    public boolean isGuideModeAvailable() {
        return getPanelSize() > 0;
    }

    public boolean isPreviousPanelAvailable() {
        return currentPanel > 0;
    }

    public boolean isNextPanelAvailable() {
        return currentPanel < (getPanelSize() - 1);
    }

    /**
     * Scales to the panel's own scale and translates so the panel's polygon center, in image
     * pixels, lands on centerView. E.g. center (400,600), scale 2, centerView (540,960) gives
     * translation (-260,-240). The locals shadow the margin fields, which stay unchanged.
     */
    private void guideModeScaleAdjustAndTranslate(Point centerView, boolean instantly) {
        if (getCurrentPanel() != null) {
            float scaleAbsolute = getCurrentPanel().getScaleValue();
            Point centerRaw = getCurrentPanel().getPolygonCenter();

            float redundantXSpace = centerView.x - centerRaw.x * scaleAbsolute;
            float redundantYSpace = centerView.y - centerRaw.y * scaleAbsolute;

            if (instantly) {
                currentScaleRelative = scaleAbsolute / scaleBase;
                matrix.setScale(scaleAbsolute, scaleAbsolute);
                matrix.postTranslate(redundantXSpace, redundantYSpace);
                setImageMatrix(matrix);
            } else {
                // run is called directly, so the first frame is applied now and the rest are
                // posted.
                new GuideModeRunnable(scaleAbsolute, redundantXSpace, redundantYSpace).run();
            }
        }
    }

    /**
     * @param delta 0,default;1 next;-1 previous
     */
    public void onGuideMode(int delta, boolean instantly) {
        // Only the sign of delta matters; 0 re-shows the current panel.
        if (delta > 0) {
            if (isNextPanelAvailable()) {
                currentPanel++;
            }
        } else if (delta < 0) {
            if (isPreviousPanelAvailable()) {
                currentPanel--;
            }
        }
        // Clamped again because the panel count can differ from when currentPanel was last set.
        currentPanel = Math.max(Math.min(currentPanel, getPanelSize() - 1), 0);

        maskPath.reset();
        if (guideModeListener != null) {
            if (guideModeListener.getPanelSize(getScreenNum()) > 0 && getCurrentPanel() != null) {
                // Polygon already mapped into view coordinates for the given bitmap and view
                // sizes.
                Vector<Point> polygonStandardized = getCurrentPanel().getMaskPolygon(bmWidth, bmHeight, viewWidth, viewHeight, maxScaleRelative);

                // One path joins the panel outline and the full-view rectangle through the
                // top-left corner; onDraw fills it with the gray FILL paint.
                maskPath.moveTo(0f, 0f);
                for (int i = 0; i < polygonStandardized.size(); i++) {
                    maskPath.lineTo(polygonStandardized.get(i).x, polygonStandardized.get(i).y);
                }
                // Closes the outline at its first vertex, so the polygon must have at least one
                // point.
                maskPath.lineTo(polygonStandardized.get(0).x, polygonStandardized.get(0).y);

                maskPath.lineTo(0f, 0f);
                maskPath.lineTo(0f, viewHeight);
                maskPath.lineTo(viewWidth, viewHeight);
                maskPath.lineTo(viewWidth, 0f);
                maskPath.lineTo(0f, 0f);

                guideModeScaleAdjustAndTranslate(Panel.getCenter(polygonStandardized), instantly);
            }
        }

        invalidate();
    }


    // Initial Locate Part ------------------------------------------------------------------------
    private void computeInitParameters() {
        // Portrait fits the whole page; landscape fits width only, so the page may be taller than
        // the view. For view 1080x1920 and bitmap 800x1200 portrait gives base 1.35, vertical
        // margin 150, origHeight 1620, origWidth 1080; a 1920x1080 view in landscape gives base
        // 2.4 and origHeight 2880.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int drawableW = drawable.getIntrinsicWidth();
            int drawableH = drawable.getIntrinsicHeight();
            // Without a positive intrinsic size every previously computed value is kept.
            if (drawableW > 0 && drawableH > 0) {
                bmWidth = drawableW;
                bmHeight = drawableH;
                float scaleWidth = viewWidth / (float) bmWidth;
                float scaleHeight = viewHeight / (float) bmHeight;

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    scaleBase = Math.min(scaleWidth, scaleHeight);
                    redundantYSpace = (viewHeight - scaleBase * bmHeight) / 2;
                    origHeight = viewHeight - redundantYSpace * 2;
                } else {
                    scaleBase = scaleWidth;
                    redundantYSpace = 0;
                    origHeight = scaleBase * bmHeight;
                }

                redundantXSpace = (viewWidth - scaleBase * bmWidth) / 2;
                origWidth = viewWidth - redundantXSpace * 2;

            }
        }
    }

    /**
     * Keeps the current relative zoom, centers horizontally, and centers vertically only when the
     * page is shorter than the view; otherwise the top edge is pinned at 0.
     */
    public void adjustToScreenAndLocate() {
        computeInitParameters();

        float currentScaleAbs = scaleBase * currentScaleRelative;
        // Negative when the page is wider than the view, giving a centered crop.
        float redundantXSpace = (viewWidth - bmWidth * currentScaleAbs) / 2;
        float redundantYSpace = Math.max(0, (viewHeight - bmHeight * currentScaleAbs) / 2);

        matrix.setScale(currentScaleAbs, currentScaleAbs);
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Aligns the page's bottom edge with the view's; a page taller than the view gets a negative Y
     * so its end is shown.
     */
    public void fitToScreenAndLocateBottom() {
        computeInitParameters();
        currentScaleRelative = 1.0f;

        float currentScaleAbs = scaleBase * currentScaleRelative;
        float redundantXSpace = (viewWidth - bmWidth * currentScaleAbs) / 2;
        float redundantYSpace = viewHeight - bmHeight * currentScaleAbs;
        matrix.setScale(scaleBase, scaleBase);
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Uses the margin fields just computed, so the page sits centered at base scale.
     */
    public void fitToScreenAndLocate() {
        computeInitParameters();
        currentScaleRelative = 1.0f;
        matrix.setScale(scaleBase, scaleBase);
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * With adjust the page jumps into place; otherwise it animates back to base scale and margins,
     * starting on a later pass.
     */
    public void exitGuideMode(boolean adjust) {
        maskPath.reset();

        if (adjust) {
            adjustToScreenAndLocate();
        } else {
            post(new GuideModeRunnable(scaleBase, redundantXSpace, redundantYSpace));
        }
    }

    public void resetMaskPath() {
        if (maskPath != null) {
            maskPath.reset();
        }
    }

    // Override Part ------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Re-locates only when the size changed and neither side is zero.
        if ((oldMeasuredWidth != viewWidth || oldMeasuredHeight != viewHeight) && (viewWidth != 0 && viewHeight != 0)) {
            oldMeasuredHeight = viewHeight;
            oldMeasuredWidth = viewWidth;
            adjustToScreenAndLocate();

            // Re-applies the current panel instantly for the new size.
            if (PageGroup.guideMode)
                onGuideMode(0, true);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The mask is drawn only after onGuideMode built a path and while a drawable exists.
        if (maskPath != null && !maskPath.isEmpty() && getDrawable() != null) {
            canvas.drawPath(maskPath, maskPaint);

        }
    }


    // ScaleListener used for two finger scaling of ImageView -------------------------------------
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // E.g. current 2.5 with factor 1.1 would reach 2.75, above 2.618, so it is clamped and
            // the factor becomes 2.618/2.5, about 1.047.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = currentScaleRelative;
            currentScaleRelative *= mScaleFactor;

            if (currentScaleRelative > maxScaleRelative) {
                currentScaleRelative = maxScaleRelative;
                mScaleFactor = maxScaleRelative / origScale;
            } else if (currentScaleRelative < minScaleRelative) {
                currentScaleRelative = minScaleRelative;
                mScaleFactor = minScaleRelative / origScale;
            }

            // If the page fits the view on either axis, zoom around the view center so it stays
            // centered; otherwise around the fingers.
            if (origWidth * currentScaleRelative <= viewWidth || origHeight * currentScaleRelative <= viewHeight)
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

            fixTrans();
            // Returning true makes the detector measure the next factor from this event rather
            // than accumulating.
            return isScaling;
        }


        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            isScaling = true;
            return true;
        }


        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaling = false;
        }
    }

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Zoomed in: animate back to base size, keeping at the view center roughly the page
            // area that is there now.
            if (currentScaleRelative > 1) {
                matrix.getValues(m);
                float transX = m[Matrix.MTRANS_X];
                float transY = m[Matrix.MTRANS_Y];

                float newScaleY = m[Matrix.MSCALE_Y];
                float currentScaleAbsY = newScaleY * bmHeight;

                float currentScaleAbsX = m[Matrix.MSCALE_X] * bmWidth;

                float targetXSpace = redundantXSpace;
                if (targetXSpace > redundantXSpace)
                    targetXSpace = redundantXSpace;

                // Maps the page fraction at the view center to base scale, then clamps so the page
                // stays within its base margins.
                float targetYSpace = viewHeight / 2 - (Math.abs(transY) + viewHeight / 2) / currentScaleAbsY * origHeight;
                if (targetYSpace > redundantYSpace)
                    targetYSpace = redundantYSpace;

                if (targetYSpace < viewHeight - (redundantYSpace + origHeight))
                    targetYSpace = viewHeight - (redundantYSpace + origHeight);


                // Current on-screen rectangle of the page, from matrix translation and scale times
                // bitmap size.
                RectF original = new RectF(transX, transY, transX + currentScaleAbsX, transY + currentScaleAbsY);
                RectF target = new RectF(targetXSpace, targetYSpace, origWidth + targetXSpace, origHeight + targetYSpace);
                new AnimatedTransformRunnable(original, target).run();
            } else {

                // At or below base scale: zoom to maxScaleRelative around the tapped point.
                matrix.getValues(m);
                float transX = m[Matrix.MTRANS_X];
                float transY = m[Matrix.MTRANS_Y];

                float currentScaleAbsY = m[Matrix.MSCALE_Y] * bmHeight;
                float currentScaleAbsX = m[Matrix.MSCALE_X] * bmWidth;

                RectF original = new RectF(transX, transY, transX + currentScaleAbsX, transY + currentScaleAbsY);

                float targetScale = maxScaleRelative * scaleBase;
                float targetWidth = targetScale * bmWidth;
                float targetHeight = targetScale * bmHeight;

                // The tapped point's offset from the page's left edge grows by maxScaleRelative
                // and is placed at the view center. E.g. view 1080, transX 0, tap 540: 540 -
                // 2.618*540, about -874.
                float targetX = viewWidth / 2 - maxScaleRelative * (e.getX() - transX);
                // Clamps so the zoomed page still covers both view edges.
                if (targetX > 0)
                    targetX = 0;
                if (targetX + targetWidth < viewWidth)
                    targetX = viewWidth - targetWidth;


                float targetY = viewHeight / 2 - maxScaleRelative * (e.getY() - transY);

                if (targetY > 0)
                    targetY = 0;
                if (targetY + targetHeight < viewHeight)
                    targetY = viewHeight - targetHeight;

                RectF target = new RectF(targetX, targetY, targetX + targetWidth, targetY + targetHeight);

                new AnimatedTransformRunnable(original, target).run();
            }
            return true;
        }
    }

    /**
     * Moves linearly from the current translation and scale to a target over FRAME_NUM steps,
     * reposting itself on the view.
     */
    private class GuideModeRunnable implements Runnable {

        private static final int FRAME_NUM = 7;
        private int curNum = 0;
        /**
         * Initialized when the runnable is created, before the constructor body, from the scale at
         * that moment.
         */
        private float currentScaleAbs = currentScaleRelative * scaleBase;
        private float currentX = 0, currentY = 0;
        private float deltaX, deltaY, deltaScale;

        GuideModeRunnable(float scaleAbs, float targetX, float targetY) {
            matrix.getValues(m);

            currentX = m[Matrix.MTRANS_X];
            currentY = m[Matrix.MTRANS_Y];

            // Per-frame step; FRAME_NUM additions land exactly on the target.
            deltaX = (targetX - currentX) / FRAME_NUM;
            deltaY = (targetY - currentY) / FRAME_NUM;
            deltaScale = (scaleAbs - currentScaleAbs) / FRAME_NUM;
        }

        @Override
        public void run() {
            currentX += deltaX;
            currentY += deltaY;
            currentScaleAbs += deltaScale;
            // Kept in step so later drags and zooms clamp against the animated size.
            currentScaleRelative = currentScaleAbs / scaleBase;

            matrix.setScale(currentScaleAbs, currentScaleAbs);
            matrix.postTranslate(currentX, currentY);
            setImageMatrix(matrix);

            curNum++;
            // Stops after FRAME_NUM runs, the last one placing the target values.
            if (curNum < FRAME_NUM)
                post(this);
        }

    }

    /**
     * Animates the page's on-screen rectangle from original to target; run executes FRAME_NUM + 1
     * times, for frames 0 through FRAME_NUM.
     */
    private class AnimatedTransformRunnable implements Runnable {

        private static final int FRAME_NUM = 7;
        private RectF original, target;
        private int curNum = 0;

        AnimatedTransformRunnable(RectF original, RectF target) {
            this.original = original;
            this.target = target;
        }

        /**
         * Scales each axis separately so the bitmap exactly fills the rectangle.
         */
        private void transformTo(RectF target) {
            float targetWidth = (target.right - target.left);
            float targetHeight = (target.bottom - target.top);

            float targetScaleX = targetWidth / bmWidth;
            float targetScaleY = targetHeight / bmHeight;

            matrix.setScale(targetScaleX, targetScaleY);
            matrix.postTranslate(target.left, target.top);

            // Relative scale follows the smaller axis scale.
            float currentScaleAbs = Math.min(targetWidth / bmWidth, targetHeight / bmHeight);
            currentScaleRelative = currentScaleAbs / scaleBase;

            setImageMatrix(matrix);
        }

        private RectF intermediaRect() {
            RectF ret = new RectF();
            // Clamping keeps the interpolated rectangle between original and target.
            curNum = Math.max(0, Math.min(curNum, FRAME_NUM));

            // At curNum 0 this is the original rectangle; at FRAME_NUM it is the target.
            ret.left = original.left + (target.left - original.left) / FRAME_NUM * curNum;
            ret.top = original.top + (target.top - original.top) / FRAME_NUM * curNum;
            ret.right = original.right + (target.right - original.right) / FRAME_NUM * curNum;
            ret.bottom = original.bottom + (target.bottom - original.bottom) / FRAME_NUM * curNum;
            return ret;
        }

        @Override
        public void run() {
            transformTo(intermediaRect());
            curNum++;
            if (curNum <= FRAME_NUM)
                post(this);
        }
    }

    /**
     * Supplies panels and panel counts for a screen number; the view uses its tag as that number.
     */
    interface OnGuideModeListener {
        Panel getPanel(int screenNum, int index);

        int getPanelSize(int screenNum);
    }

}
