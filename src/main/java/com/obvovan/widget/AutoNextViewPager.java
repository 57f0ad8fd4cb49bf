package com.obvovan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.elbenia.obvovan.R;
import app.ui.adapter.PageSelectListener;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Pager that automatically advances to the next page at a fixed interval.
 * <br><br>
 * Advancing starts when an adapter is set and can be controlled with start() and stop().
 * <br><br>
 * The advance interval and the longer delay used after user interaction are read from the
 * layout attributes.
 */
public class AutoNextViewPager extends ViewPager {
    public Runnable advanceTask;
    public PageSelectListener listener;
    public long interval;
    public long resumeDelay;

    public AutoNextViewPager(Context context) {
        super(context);
        init(context, null);
    }

    public AutoNextViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void start() {
        // Clearing any pending run first keeps a repeated start() from scheduling a second
        // overlapping advance chain.
        removeCallbacks(advanceTask);
        postDelayed(advanceTask, interval);
    }

    public void stop() {
        removeCallbacks(advanceTask);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (advanceTask != null) {
            // A finger going down pauses advancing so the page does not change under the user's
            // drag.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                stop();
            } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                // A child that took the gesture gets the release; advancing resumes as below.
                postDelayed(advanceTask, resumeDelay);
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (advanceTask != null) {
            // After the finger lifts or the gesture is cancelled, advancing resumes only after the
            // longer resume delay rather than the normal interval.
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                postDelayed(advanceTask, resumeDelay);
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Every new adapter restarts the timer, so advancing begins as soon as content is present.
        start();
    }

    @Override
    public void setCurrentItem(int item) {
        // Listeners hear about programmatic page changes too, including each automatic advance.
        super.setCurrentItem(item);
        if (listener != null) {
            listener.onPageSelected(item);
        }
    }

    public void setListener(PageSelectListener listener) {
        this.listener = listener;
    }

    public class AutoAdvanceTask implements Runnable {

        @Override
        public void run() {
            if (getAdapter() != null) {
                int currentItem = getCurrentItem();
                int count = getAdapter().getCount();
                if (count > 0) {
                    // Wraps to the first page after the last, e.g. item 4 of 5 goes to (4+1) % 5 =
                    // 0.
                    int nextItem = (currentItem+1) % count;

                    setCurrentItem(nextItem);
                }


                // Removing itself before reposting keeps exactly one pending advance, even if
                // start() or a touch release already queued one.
                removeCallbacks(this);
                postDelayed(this, interval);
            }
        }
    }

    public final void init(Context context, AttributeSet attrs) {
        this.advanceTask = new AutoAdvanceTask();

        // Defaults are a 4000 ms interval and an 8000 ms resume delay when the attributes are
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoNextViewPager, 0, 0);
        try {
            interval = a.getInt(R.styleable.AutoNextViewPager_autoNextInterval, 4000);
            resumeDelay = a.getInt(R.styleable.AutoNextViewPager_autoNextResumeDelay, 8000);
        }
        finally {
            a.recycle();
        }
    }
}
