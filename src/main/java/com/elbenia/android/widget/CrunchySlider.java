package com.elbenia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.elbenia.obvovan.R;

public class CrunchySlider extends View {
    public SliderListener listener;

    public int trackLength;
    public int viewWidth;
    public int viewHeight;
    public Point center;
    public int inset;

    public int captionSpacing;

    public Point thumb;

    public View container;
    public Point containerLocation;
    public int containerWidth;
    public int containerHeight;

    public int containerPaddingTop;

    public int containerPaddingLeft;
    public int containerPaddingRight;

    public Point sliderLocation;

    public View primaryCaption;
    public int primaryCaptionWidth;
    public int primaryCaptionHeight;

    public View secondaryCaption;
    public int secondaryCaptionWidth;
    public int secondaryCaptionHeight;
    public int containerPaddingBottom;

    // 0 = left, 1 = right, 2 = top, 3 = bottom
    public int origin;
    /**
     * True for origins 2 and 3 (top or bottom); the track then runs along the view's height.
     */
    public boolean vertical;

    // 0 = left, 1 = right, 2 = top, 3 = bottom
    public int captionPosition;

    /**
     * Index of the selected stop, kept within 0 to length-1 whenever it is assigned with a value
     * at or above length.
     */
    public int position;
    public int length;

    public int pointRadius;
    public int barSize;

    public Paint pointPaint;
    public Paint filledPaint;
    public Paint barPaint;

    public Paint highlightPointPaint;
    public Paint highlightFilledPaint;
    public Paint highlightBarPaint;

    public boolean dragging;
    public boolean highlighted;

    public CrunchySlider(Context context) {
        this(context, null);
    }

    public CrunchySlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrunchySlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int pointColor;
        int filledColor;
        int barColor;
        int highlightPointColor;
        int highlightFilledColor;
        int highlightBarColor;

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CrunchySlider, 0, 0);
        try {
            origin = a.getInt(R.styleable.CrunchySlider_sliderOrigin, 0);
            captionPosition = a.getInt(R.styleable.CrunchySlider_sliderCaptionPosition, 2);
            // Defaults to four stops; negative attribute values are made positive.
            length = Math.abs(a.getInt(R.styleable.CrunchySlider_sliderLength, 4));

            pointRadius = Math.abs(a.getDimensionPixelSize(R.styleable.CrunchySlider_sliderPointRadius, 8));
            barSize = Math.abs(a.getDimensionPixelSize(R.styleable.CrunchySlider_sliderBarSize, 8));

            captionSpacing = a.getDimensionPixelSize(R.styleable.CrunchySlider_sliderCaptionSpacing, 32);

            pointColor = a.getColor(R.styleable.CrunchySlider_sliderPointColor, 0xff666666);
            filledColor = a.getColor(R.styleable.CrunchySlider_sliderFilledColor, 0xff777777);
            barColor = a.getColor(R.styleable.CrunchySlider_sliderBarColor, 0xffbbbbbb);
            highlightPointColor = a.getColor(R.styleable.CrunchySlider_sliderHighlightPointColor, 0xffbbbbbb);
            highlightFilledColor = a.getColor(R.styleable.CrunchySlider_sliderHighlightFilledColor, 0xffbbbbbb);
            highlightBarColor = a.getColor(R.styleable.CrunchySlider_sliderHighlightBarColor, 0xffcccccc);
        }
        finally {
            a.recycle();
        }

        position = 0;
        // The track is inset by the thumb radius plus two pixels so the thumb circle is never
        // clipped at either end.
        inset = pointRadius+2;

        pointPaint = new Paint();
        pointPaint.setAntiAlias(true);
        pointPaint.setColor(pointColor);

        filledPaint = new Paint();
        filledPaint.setAntiAlias(true);
        filledPaint.setColor(filledColor);

        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        barPaint.setColor(barColor);

        highlightPointPaint = new Paint();
        highlightPointPaint.setAntiAlias(true);
        highlightPointPaint.setColor(highlightPointColor);

        highlightFilledPaint = new Paint();
        highlightFilledPaint.setAntiAlias(true);
        highlightFilledPaint.setColor(highlightFilledColor);

        highlightBarPaint = new Paint();
        highlightBarPaint.setAntiAlias(true);
        highlightBarPaint.setColor(highlightBarColor);

        updateVertical();

        dragging = false;
        highlighted = false;
    }

    /**
     * Returns the bar's measured size in pixels.
     *
     * @see #setBarSize(int size)
     */
    public int getBarSize() {
        return barSize;
    }

    /**
     * Returns the position of the caption labels relative to the thumb
     * (0 = left, 1 = right, 2 = top, 3 = bottom).
     *
     * @see #setCaptionPosition(int value)
     */
    public int getCaptionPosition() {
        return captionPosition;
    }

    /**
     * Returns the total number of selectable positions.
     *
     * @see #setLength(int value)
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns the starting edge of the slider (0 = left, 1 = right, 2 = top, 3 = bottom).
     *
     * @see #setOrigin(int value)
     */
    public int getOrigin() {
        return origin;
    }

    /**
     * Returns the thumb's radius in pixels.
     *
     * @see #setPointRadius(int radius)
     */
    public int getPointRadius() {
        return pointRadius;
    }

    /**
     * Returns the 0-based slider position.
     *
     * @see #setPosition(int position)
     */
    public int getPosition() {
        return position;
    }

    /**
     * Sets a listener for slider click and drag events.
     */
    public void setListener(SliderListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the measured size of the bar. The size will be forced to be a positive value.
     *
     * @param size The new measured size of the bar. A value of 0 will cause nothing to
     *             be drawn.
     */
    public void setBarSize(int size) {
        barSize = Math.abs(size);
        invalidate();
    }

    /**
     * Sets the position of the caption labels relative to the thumb.
     * <p/>
     * Both captions will be positioned relative to these offsets.
     *
     * @see #getCaptionPosition()
     */
    public void setCaptionPosition(int value) {
        captionPosition = value;
    }

    /**
     * Sets the total number of selectable positions.
     * <p/>
     * Setting length not greater than position will move position to the last one. Decrementing
     * will cause position to be at least 0.
     *
     * @see #getLength()
     */
    public void setLength(int value) {
        length = value;
        if (position >= length) {
            position = length - 1;
            // A length of 0 or less would give -1, so position is pinned to 0.
            position = position < 0 ? 0 : position;
        }
        invalidate();
    }

    /**
     * Sets the starting edge of the slider.
     *
     * @see #getOrigin()
     */
    public void setOrigin(int value) {
        origin = value;
        updateVertical();
        // The track length depends on the axis, so it is measured again.
        requestLayout();
        invalidate();
    }

    /**
     * Sets the radius of the thumb. The radius will be forced to be a positive value.
     *
     * @param radius The new radius of the thumb. A value of 0 will cause nothing to
     *               be drawn.
     */
    public void setPointRadius(int radius) {
        pointRadius = Math.abs(radius);
        inset = pointRadius+2;
        requestLayout();
        invalidate();
    }

    /**
     * Sets the location of the thumb on the track.
     * <p/>
     * Setting position not less than length will move position to the last one. Decrementing
     * position will cause position to be at least 0.
     *
     * @param value An integer between 0 and getLength()-1 indicating the desired position.
     * @see #getPosition()
     */
    public void setPosition(int value) {
        position = value;
        if (position >= length) {
            position = length - 1;
            // With length 0 the last index is -1, so position is pinned to 0. Negative values
            // below length are kept as given.
            position = position < 0 ? 0 : position;
        }
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
        // The track crosses the view's center line, so every draw and hit test is taken from this
        // point.
        center = new Point(viewWidth / 2, viewHeight / 2);

        if (vertical) {
            // Both ends lose the inset, e.g. a 200 px view with radius 8 gives 200 - 2*10 = 180 px
            // of track.
            trackLength = viewHeight - (inset * 2);
        }
        else {
            trackLength = viewWidth - (inset * 2);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While highlighted, touches still return true and so are consumed, but the slider does
        // not change.
        if (!highlighted) {
            int position = this.position;
            boolean changed = false;

            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                dragging = true;

                int x = (int) event.getX();
                x = (x < inset) ? inset : x;
                // The touch is clamped to the track ends so the thumb never moves past the bar.
                x = (x > (viewWidth - inset)) ? (viewWidth - inset) : x;

                int y = (int) event.getY();
                y = (y < inset) ? inset : y;
                y = (y > (viewHeight - inset)) ? (viewHeight - inset) : y;

                if (vertical) {
                    // Only the coordinate along the track follows the finger; the other axis keeps
                    // the value set when the thumb was last drawn.
                    thumb.y = y;
                }
                else {
                    thumb.x = x;
                }

                // The thumb moves freely while dragging, but the position snaps to the nearest
                // stop.
                position = pointToPosition(thumb);
                changed = (position != this.position);
                this.position = position;

                if (primaryCaption != null) {
                    boolean twoCaptions = (secondaryCaption != null);

                    Point primaryPoint = computeCaptionPoint(primaryCaptionWidth, primaryCaptionHeight);

                    int primaryX = primaryPoint.x;
                    int primaryY = primaryPoint.y;
                    int secondaryX = 0;
                    int secondaryY = 0;

                    // With two captions the secondary sits next to the thumb, so the primary is
                    // pushed one secondary caption further out in the caption direction.
                    if (twoCaptions) {
                        switch (captionPosition) {
                            case 2: // top
                                primaryY -= secondaryCaptionHeight;
                                break;

                            case 1: // right
                                primaryX += secondaryCaptionWidth;
                                break;

                            case 3: // bottom
                                primaryY += secondaryCaptionHeight;
                                break;

                            case 0: // left
                                primaryX -= secondaryCaptionWidth;
                                break;
                        }

                        // For top or bottom captions the primary is kept within the container
                        // horizontally, between 0 and container width minus its own width and
                        // horizontal padding.
                        if (primaryX < 0 && (captionPosition == 3 || captionPosition == 2)) {
                            primaryX = 0;
                        }

                        if (primaryX > (containerWidth - primaryCaptionWidth - containerPaddingLeft - containerPaddingRight) && (captionPosition == 3 || captionPosition == 2)) {
                            primaryX = containerWidth - primaryCaptionWidth - containerPaddingLeft - containerPaddingRight;
                        }

                        // For left or right captions the primary is kept within the container
                        // vertically by the same rule using heights.
                        if (primaryY < 0 && (captionPosition == 0 || captionPosition == 1)) {
                            primaryY = 0;
                        }

                        if (primaryY > (containerHeight - primaryCaptionHeight - containerPaddingTop - containerPaddingBottom) && (captionPosition == 0 || captionPosition == 1)) {
                            primaryY = containerHeight - primaryCaptionHeight - containerPaddingTop - containerPaddingBottom;
                        }

                        Point secondaryPoint = computeCaptionPoint(secondaryCaptionWidth, secondaryCaptionHeight);

                        secondaryX = secondaryPoint.x;
                        secondaryY = secondaryPoint.y;
                    }

                    primaryCaption.setVisibility(VISIBLE);

                    // Margins place the caption inside a RelativeLayout, so the attached container
                    // is assumed to be one.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = primaryX;
                    layoutParams.topMargin = primaryY;
                    primaryCaption.setLayoutParams(layoutParams);

                    if (twoCaptions) {
                        secondaryCaption.setVisibility(VISIBLE);

                        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.leftMargin = secondaryX;
                        layoutParams.topMargin = secondaryY;
                        secondaryCaption.setLayoutParams(layoutParams);
                    }
                }
            }

            // A cancel, for example when a parent takes the gesture, ends the drag as a release does.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                // On release the thumb snaps from the raw finger point to the exact point of the
                // chosen stop.
                thumb = valueToPoint(position);

                if (primaryCaption != null) {
                    primaryCaption.setVisibility(INVISIBLE);
                }

                if (secondaryCaption != null) {
                    secondaryCaption.setVisibility(INVISIBLE);
                }
            }

            // Start and stop events carry the snapped position. A change event fires only when the
            // stop index differs, not on every move.
            if (listener != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        listener.onStartTracking(position);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        listener.onStopTracking(position);
                        break;
                }

                if (changed) {
                    listener.onPositionChanged(position);
                }
            }

            invalidate();
        }

        return true;
    }

    /**
     * Listener for slider click and drag events.
     */
    public interface SliderListener {
        /**
         * Called when position is changed, after onStartTracking().
         *
         * @param position The new slider position.
         */
        void onPositionChanged(int position);

        /**
         * Called when slider clicked or user starts dragging.
         *
         * @param position The current slider position.
         */
        void onStartTracking(int position);

        /**
         * Called when user stops dragging or lifts the finger.
         *
         * @param position The current slider position.
         */
        void onStopTracking(int position);
    }

    /**
     * Removes the highlight and allows user slider interaction again.
     */
    public void unhighlight() {
        highlighted = false;
        invalidate();
    }

    /**
     * Highlights the slider and prevents user slider interaction.
     */
    public void highlight() {
        highlighted = true;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!dragging) {
            // While dragging the thumb follows the finger; otherwise it is redrawn at the point of
            // the current stop.
            thumb = valueToPoint(position);
        }

        Paint conditionalPointPaint = pointPaint;
        Paint conditionalFilledPaint = filledPaint;
        Paint conditionalBarPaint = barPaint;

        if (highlighted) {
            conditionalPointPaint = highlightPointPaint;
            conditionalFilledPaint = highlightFilledPaint;
            conditionalBarPaint = highlightBarPaint;
        }

        if (vertical) {
            canvas.drawRect(center.x - barSize / 2, inset, center.x + barSize / 2, viewHeight - inset, conditionalBarPaint);
        }
        else {
            canvas.drawRect(inset, center.y - barSize / 2, viewWidth - inset, center.y + barSize / 2, conditionalBarPaint);
        }

        // The filled segment runs from the origin edge to the thumb, showing progress from that
        // edge.
        switch (origin) {
            case 1: // right
                canvas.drawRect(thumb.x, center.y - barSize / 2, viewWidth - inset, center.y + barSize / 2, conditionalFilledPaint);
                break;

            case 2: // top
                canvas.drawRect(center.x - barSize / 2, inset, center.x + barSize / 2, thumb.y, conditionalFilledPaint);
                break;

            case 0: // left
                canvas.drawRect(inset, center.y - barSize / 2, thumb.x, center.y + barSize / 2, conditionalFilledPaint);
                break;

            case 3: // bottom
                canvas.drawRect(center.x - barSize / 2, thumb.y, center.x + barSize / 2, viewHeight - inset, conditionalFilledPaint);
                break;
        }

        canvas.drawCircle(thumb.x, thumb.y, pointRadius, conditionalPointPaint);
    }

    /**
     * Adds captions that relate to the slider position.
     *
     * @param container        The layout holding the captions.
     * @param primaryCaption   The main caption. When a secondary caption is attached, the primary
     *                         caption is placed beyond it. The view's visibility is handled by the
     *                         CrunchySlider class.
     * @param secondaryCaption The caption placed next to the thumb. The view's visibility is handled
     *                         by the CrunchySlider class. If this argument is null, only the primary
     *                         caption is displayed.
     */
    public void attachCaptions(RelativeLayout container, View primaryCaption, View secondaryCaption) {
        this.container = container;

        this.primaryCaption = primaryCaption;
        this.secondaryCaption = secondaryCaption;

        this.primaryCaption.setVisibility(INVISIBLE);
        if (this.secondaryCaption != null) {
            this.secondaryCaption.setVisibility(INVISIBLE);
        }

        // Sizes and window locations are read after each layout pass, because they are not known
        // when the captions are attached.
        ViewTreeObserver observer = this.container.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // locations are measured in window coordinates
                    int[] coords = new int[2];
                    // Both the container and the slider are located in window coordinates so their
                    // difference gives the slider's offset inside the container.
                    CrunchySlider.this.container.getLocationInWindow(coords);
                    containerLocation = new Point(coords[0], coords[1]);

                    containerWidth = CrunchySlider.this.container.getMeasuredWidth();
                    containerHeight = CrunchySlider.this.container.getMeasuredHeight();

                    containerPaddingTop = CrunchySlider.this.container.getPaddingTop();
                    containerPaddingBottom = CrunchySlider.this.container.getPaddingBottom();
                    containerPaddingLeft = CrunchySlider.this.container.getPaddingLeft();
                    containerPaddingRight = CrunchySlider.this.container.getPaddingRight();

                    coords = new int[2];
                    getLocationInWindow(coords);
                    sliderLocation = new Point(coords[0], coords[1]);

                    primaryCaptionWidth = CrunchySlider.this.primaryCaption.getMeasuredWidth();
                    primaryCaptionHeight = CrunchySlider.this.primaryCaption.getMeasuredHeight();

                    if (CrunchySlider.this.secondaryCaption != null) {
                        secondaryCaptionWidth = CrunchySlider.this.secondaryCaption.getMeasuredWidth();
                        secondaryCaptionHeight = CrunchySlider.this.secondaryCaption.getMeasuredHeight();
                    }
                }
            });
        }
    }

    public final int pointToPosition(Point point) {
        // With one stop or fewer there is no spacing to divide by, so every point maps to 0.
        if (length <= 1) {
            return 0;
        }

        switch (origin) {
            case 0: // left
                // Distance along the track divided by stop spacing, rounded, e.g. track 180,
                // length 4 gives spacing 60, so x = 10 + 95 maps to round(95/60) = 2.
                return Math.round((point.x - inset) / ((float) trackLength / (length - 1)));

            case 2: // top
                return Math.round((point.y - inset) / ((float) trackLength / (length - 1)));

            case 1: // right
                // For right and bottom origins the distance is measured back from the far edge so
                // stop 0 sits at the origin.
                return Math.round((viewWidth - point.x - inset) / ((float) trackLength / (length - 1)));

            case 3: // bottom
                return Math.round((viewHeight - point.y - inset) / ((float) trackLength / (length - 1)));
        }

        return 0;
    }

    /**
     * Converts the thumb point from slider coordinates into container coordinates, then offsets
     * the caption by the spacing and its size for the chosen side.
     */
    public final Point computeCaptionPoint(int captionWidth, int captionHeight) {
        int x = 0;
        int y = 0;

        switch (captionPosition) {
            case 2: // top
                // Top and bottom captions are centered horizontally on the thumb.
                x = sliderLocation.x - containerLocation.x + thumb.x - captionWidth / 2;
                y = sliderLocation.y - containerLocation.y + thumb.y - captionSpacing - captionHeight;
                break;

            case 1: // right
                x = sliderLocation.x - containerLocation.x + thumb.x + captionSpacing;
                y = sliderLocation.y - containerLocation.y + thumb.y - captionHeight / 2;
                break;

            case 3: // bottom
                x = sliderLocation.x - containerLocation.x + thumb.x - captionWidth / 2;
                y = sliderLocation.y - containerLocation.y + thumb.y + captionSpacing;
                break;

            case 0: // left
                x = sliderLocation.x - containerLocation.x + thumb.x - captionSpacing - captionWidth;
                y = sliderLocation.y - containerLocation.y + thumb.y - captionHeight / 2;
                break;
        }

        // Padding is subtracted because margins are measured from inside the container's padding.
        x -= containerPaddingLeft;
        y -= containerPaddingTop;

        return new Point(x, y);
    }

    public final Point valueToPoint(int position) {
        int x = center.x;
        int y = center.y;

        // A single stop is drawn at the middle of the track.
        float indexPer = 0.5f;

        if (length > 1) {
            indexPer = position / (float) (length - 1);
        }

        switch (origin) {
            case 0: // left
                // E.g. track 180, length 4, position 2 gives 10 + (int)(180 * 2/3) = 130.
                x = inset + (int) (trackLength * indexPer);
                break;

            case 2: // top
                y = inset + (int) (trackLength * indexPer);
                break;

            case 1: // right
                x = viewWidth - inset - (int) (trackLength * indexPer);
                break;

            case 3: // bottom
                y = viewHeight - inset - (int) (trackLength * indexPer);
                break;
        }

        return new Point(x, y);
    }

    public final void updateVertical() {
        // Any origin other than left or right counts as vertical, including values outside 0 to 3.
        vertical = (origin != 0 && origin != 1);
    }
}
