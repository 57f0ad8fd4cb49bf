/*
 * An image view that, when both ratio attributes are positive, sizes itself to that
 * width-to-height ratio. If exactly one side is fixed (EXACTLY) and the other is free (UNSPECIFIED
 * or AT_MOST), the free side is derived from the fixed one. Without a usable ratio it measures
 * like a plain image view.
 */
package com.elbenia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.elbenia.obvovan.R;

public class FixedAspectRatioImageView extends AppCompatImageView {

    /**
     * Both stay -1 when built from code or when the attributes are absent, and any value of 0 or
     * below turns the ratio off.
     */
    public final int ratioWidth;
    public final int ratioHeight;

    public FixedAspectRatioImageView(Context context) {
        super(context);
        this.ratioWidth = -1;
        this.ratioHeight = -1;
    }

    public FixedAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioImageView, 0, 0);
        try {
            this.ratioWidth = a.getInt(R.styleable.FixedAspectRatioImageView_aspectRatioWidth, -1);
            this.ratioHeight = a.getInt(R.styleable.FixedAspectRatioImageView_aspectRatioHeight, -1);
        }
        finally {
            a.recycle();
        }
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width;
        int height;
        if (this.ratioWidth > 0 && this.ratioHeight > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            width = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            height = MeasureSpec.getSize(heightMeasureSpec);

            if (widthMode == MeasureSpec.EXACTLY && (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST)) {
                // Integer division truncates, so width 301 with ratio 4:3 gives 301*3/4 = 225.
                height = (width * this.ratioHeight) / this.ratioWidth;
            }
            else if (heightMode == MeasureSpec.EXACTLY && (widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST)) {
                width = (height * this.ratioWidth) / this.ratioHeight;
            }

            // In every other mode mix, the spec sizes are kept and forced as EXACTLY without
            // applying the ratio.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
