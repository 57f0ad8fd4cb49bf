/*
 * Shows the results for one filter, whose slug and title come from the launching intent's
 * "filter_slug" and "filter_title" extras. The screen width resource picks the layout. Wide
 * screens get a list pane plus a drawer, which holds series detail fragments passed in through
 * handleFragment; narrow screens get the list alone in one frame. Drawer moves are posted to a
 * handler. The back key first closes an open drawer and otherwise goes to the list fragment as an
 * ActivityListener.
 */
package com.obvovan.filter;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.filter.FilterResultsFragment;
import app.listener.ActivityListener;
import app.listener.FragmentListener;

import com.elbenia.obvovan.R;

public class FilterResultsActivity extends FragmentActivity implements FragmentListener {

    /**
     * Width in dp that must be exceeded to get the tablet layout: 720 gives the tablet layout,
     * while 700 itself gives the phone one. MainActivity uses the same limit.
     */
    public static final int MIN_TABLET_WIDTH_DP = 700;

    public boolean tablet;
    /**
     * Set only in the tablet layout and left null on narrow screens, which onKeyDown checks before
     * asking about the drawer.
     */
    public DrawerLayout drawerLayout;
    public View detailView;
    public Handler handler;
    public int screenWidthDp;

    @Override
    public void handleFragment(Fragment fragment) {
        // Puts the fragment in the drawer's detail container, replacing any detail shown before.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.drawer_series_detail, fragment);
        transaction.commit();
    }

    @Override
    public void openDrawer() {
        // Posted rather than run directly, so the drawer opens on a later pass of the main
        // thread's message loop rather than inside the caller.
        handler.post(new OpenDrawerRunnable());
    }

    @Override
    public boolean isTablet() {
        return tablet;
    }

    public class OpenDrawerRunnable implements Runnable {
        public void run() {
            drawerLayout.openDrawer(detailView);
        }
    }

    public class CloseDrawerRunnable implements Runnable {
        public void run() {
            drawerLayout.closeDrawer(detailView);
        }
    }

    public void closeDetail() {
        handler.post(new CloseDrawerRunnable());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A Handler made here is bound to the looper of the main thread, where onCreate runs, so
        // the posted drawer runnables run on the UI thread.
        handler = new Handler();
        String filterSlug = getIntent().getStringExtra("filter_slug");
        String filterTitle = getIntent().getStringExtra("filter_title");

        FilterResultsFragment fragment;
        FragmentTransaction transaction;
        screenWidthDp = getResources().getInteger(R.integer.screen_width_dp);

        if (screenWidthDp > MIN_TABLET_WIDTH_DP) {
            tablet = true;
            setContentView(R.layout.activity_filter_results);
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            detailView = findViewById(R.id.drawer_series_detail);

            // In the tablet layout the list fragment is replaced on every create, including
            // recreation.
            fragment = FilterResultsFragment.newInstance(filterSlug, filterTitle);
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_filter, fragment);
            transaction.commit();
        } else {
            tablet = false;
            setContentView(R.layout.fragmentactivity);

            // Checked by container rather than by saved state: a restore from the tablet layout
            // brings no list fragment for this frame.
            if (getSupportFragmentManager().findFragmentById(R.id.fragmentactivity_frame) == null) {
                fragment = FilterResultsFragment.newInstance(filterSlug, filterTitle);
                transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentactivity_frame, fragment);
                transaction.commit();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(drawerLayout != null && drawerLayout.isDrawerOpen(detailView)) {
                closeDetail();
            } else {
                ActivityListener backListener;
                if(screenWidthDp > MIN_TABLET_WIDTH_DP) {
                    // The list fragment sits in a different container in each layout, so the
                    // lookup repeats the width test from onCreate.
                    backListener = (ActivityListener) getSupportFragmentManager().findFragmentById(R.id.fragment_filter);
                } else {
                    backListener = (ActivityListener) getSupportFragmentManager().findFragmentById(R.id.fragmentactivity_frame);
                }
                if(backListener != null) {
                    backListener.onBackPressed(this);
                }
            }
            // Back is always consumed here, so the activity never finishes by itself through this
            // key; finishing is left to the fragment's onBackPressed.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
