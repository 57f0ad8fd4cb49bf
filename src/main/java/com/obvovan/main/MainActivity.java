/*
 * Runs the main screen: four tab buttons swap manga, favorites, bookmarks and settings fragments
 * in one content frame, and on wide screens a drawer holds a series detail fragment. onCreate
 * wires the buttons, then a session refresh task calls setupInitialFragment. That method restores
 * fragment references after recreation, fills the tablet drawer and selects a tab. Lazy getters
 * keep one cached instance per screen while currentFragment tracks the one shown. Favorites and
 * bookmarks show a login fragment to guests, and onSuccess swaps it for the real list.
 */
package com.obvovan.main;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.api.ApiClient;
import app.api.SeriesSummary;
import app.listener.ActivityListener;
import app.listener.FragmentListener;
import app.seriesdetail.SeriesDetailFragment;
import app.ui.BaseActivity;
import app.ui.BookmarksFragment;
import app.ui.FavoritesFragment;
import app.ui.LoginFragment;
import app.ui.MangaTabFragment;
import app.ui.MangaTabFragment.MangaTabCallback;
import app.ui.OnLoginSuccessListener;
import app.ui.SettingsFragment;

import com.obvovan.app.MangaApplication;
import com.obvovan.filter.FilterResultsActivity;
import com.elbenia.obvovan.R;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements FragmentListener, MangaTabCallback, OnLoginSuccessListener {

    // Views
    public View mangaButton;
    public View favoritesButton;
    public View bookmarksButton;
    public View settingsButton;
    public DrawerLayout drawerLayout;
    public View detailView;
    /**
     * Buttons in tab order 0 to 3, the same indexes selectTab uses; each button's tag holds its
     * image view, which highlightTab and dimTab read.
     */
    public ArrayList<View> tabViews;

    // Fragments
    public Fragment currentFragment;
    /**
     * Cached screens, one per tab plus a login variant each for favorites and bookmarks; each is
     * made on first use by its getter and then reused.
     */
    public MangaTabFragment mangaFragment;
    public FavoritesFragment favoritesFragment;
    public LoginFragment favoritesLogin;
    public BookmarksFragment bookmarksFragment;
    public LoginFragment bookmarksLogin;
    public SettingsFragment settingsFragment;

    /**
     * Kept because setupInitialFragment runs later, from the session task's callback, and needs to
     * know whether this create is a recreation.
     */
    public Bundle savedState;
    public Handler handler;
    public boolean tablet;
    /**
     * Set each time the manga tab is selected and cleared by consumeTabReset.
     */
    public boolean needsTabReset;

    @Override
    public boolean isTablet() {
        return tablet;
    }

    @Override
    public boolean consumeTabReset() {
        // Returns true once per manga tab selection: the first call clears the flag, so later
        // calls return false until selectTab(0) runs again.
        if(needsTabReset) {
            needsTabReset = false;
            return true;
        }
        return false;
    }

    @Override
    public void onSuccess() {
        // Acts only while a login fragment is on screen. The getter then returns the real list if
        // MangaApplication reports a logged-in user, and otherwise returns the same login
        // fragment.
        if(currentFragment == bookmarksLogin) {
            removeCurrentFragment();
            currentFragment = getBookmarksFragment();
            commitCurrentFragment();
        } else if(currentFragment == favoritesLogin) {
            removeCurrentFragment();
            currentFragment = getFavoritesFragment();
            commitCurrentFragment();
        }
    }

    public class OpenDetailRunnable implements Runnable {
        public void run() {
            drawerLayout.openDrawer(detailView);
        }
    }

    public class CloseDetailRunnable implements Runnable {
        public void run() {
            drawerLayout.closeDrawer(detailView);
        }
    }

    public void closeDetail() {
        handler.post(new CloseDetailRunnable());
    }

    public final Fragment getMangaFragment() {
        if(mangaFragment == null) {
            mangaFragment = MangaTabFragment.newInstance();
        }
        return mangaFragment;
    }

    public final Fragment getFavoritesFragment() {
        // A logged-in user gets the real list and a guest the login fragment; both instances are
        // cached separately.
        if (MangaApplication.from(this).isLoggedIn()) {
            if (favoritesFragment == null) {
                favoritesFragment = FavoritesFragment.newInstance();
            }
            return favoritesFragment;
        } else {
            if (favoritesLogin == null) {
                // Guest variant with no series and a chapter id of -1; its title is the string
                // setupInitialFragment compares to tell the two login fragments apart.
                favoritesLogin = LoginFragment.newInstance(
                        getResources().getString(R.string.fragment_favorites), getResources().getString(R.string.login_favorites_desc),
                        null, -1, true);
            }
            return favoritesLogin;
        }
    }

    public final Fragment getBookmarksFragment() {
        if (MangaApplication.from(this).isLoggedIn()) {
            if(bookmarksFragment == null) {
                bookmarksFragment = BookmarksFragment.newInstance();
            }
            return bookmarksFragment;
        } else {
            if(bookmarksLogin == null) {
                bookmarksLogin = LoginFragment.newInstance(getResources().getString(R.string.fragment_bookmarks),
                        getResources().getString(R.string.login_bookmarks_desc), null, -1, true);
            }
            return bookmarksLogin;
        }
    }

    public final Fragment getSettingsFragment() {
        if(settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance();
        }
        return settingsFragment;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open detail drawer first, then goes to the shown tab fragment, which must
        // implement ActivityListener. Only when no fragment has been chosen yet, as before the
        // session task returns, does the default handling run.
        if (isDetailOpen()) {
            closeDetail();
        } else if(currentFragment != null) {
            ((ActivityListener) currentFragment).onBackPressed(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        savedState = savedInstanceState;
        handler = new Handler();
        // Same width test as FilterResultsActivity: more than MIN_TABLET_WIDTH_DP dp means tablet.
        tablet = getResources().getInteger(R.integer.screen_width_dp) > FilterResultsActivity.MIN_TABLET_WIDTH_DP;

        // Setup initial layout
        tabViews = new ArrayList<View>(4);

        mangaButton = findViewById(R.id.main_button_manga);
        View mangaImage = findViewById(R.id.main_manga_image);
        mangaButton.setTag(mangaImage);
        tabViews.add(0, mangaButton);
        mangaButton.setOnClickListener(tabClickListener);

        favoritesButton = findViewById(R.id.main_button_favorites);
        View favoritesImage = findViewById(R.id.main_favorites_image);
        favoritesButton.setTag(favoritesImage);
        tabViews.add(1, favoritesButton);
        favoritesButton.setOnClickListener(tabClickListener);

        bookmarksButton = findViewById(R.id.main_button_bookmarks);
        View bookmarksImage = findViewById(R.id.main_bookmarks_image);
        bookmarksButton.setTag(bookmarksImage);
        tabViews.add(2, bookmarksButton);
        bookmarksButton.setOnClickListener(tabClickListener);

        settingsButton = findViewById(R.id.main_button_settings);
        View settingsImage = findViewById(R.id.main_settings_image);
        settingsButton.setTag(settingsImage);
        tabViews.add(3, settingsButton);
        settingsButton.setOnClickListener(tabClickListener);
        needsTabReset = false;

        // drawerLayout and detailView stay null on phones, and isDetailOpen relies on that null.
        if (tablet) {
            drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
            detailView = findViewById(R.id.drawer_series_detail);
        }

        // The first tab fragment is committed only after the session refresh returns, whatever its
        // result.
        new MangaApplication.SessionRefreshTask(this) {
            @Override
            public void onResult(boolean refreshed) {
                setupInitialFragment();
            }
        }.execute();
    }

    public final boolean isDetailOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(detailView);
    }

    public final void setupInitialFragment() {
        // On a tablet's fresh start the drawer gets a detail fragment; after recreation the
        // fragment manager restores the one it held.
        if(tablet && savedState == null) {
            // Check for a series id in the intent
            long seriesId = getIntent().getLongExtra("series_id", -1);
            // A "series_id" extra of 0 or more opens that series, and -1 is the fallback when the
            // extra is absent.
            if(seriesId >= 0) {
                handleFragment(SeriesDetailFragment.newInstance(seriesId, 0));
                // Open the detail drawer once the layout has completed
                ViewTreeObserver vto = drawerLayout.getViewTreeObserver();
                if (vto != null) {
                    // The listener removes itself on its first call, so the drawer opens once,
                    // after the drawer layout has been laid out.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            // The removal method was renamed in API 16, so older devices use the
                            // old name.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                drawerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                drawerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            MainActivity.this.openDrawer();
                        }
                    });
                }
            } else {
                ArrayList<SeriesSummary> allSeries = MangaApplication.from(this).getSeriesList();
                // Without an id, the first series of the cached list is shown but the drawer stays
                // closed; an empty or missing list leaves the drawer empty.
                if(allSeries != null && allSeries.size() > 0) {
                    Fragment detail = SeriesDetailFragment.newInstance(allSeries.get(0).seriesId, 0);
                    handleFragment(detail);
                }
            }
        }

        // If there's a savedInstanceState, try to restore the fragments
        View initialButton = mangaButton;
        int initialTabIndex = 0;
        if(savedState != null) {
            // The fragment restored into the main frame decides the starting tab and is stored in
            // its cache field, so the getters reuse it instead of making a new one. For example, a
            // restored SettingsFragment gives index 3 and the settings button, while no fragment
            // or no saved state leaves tab 0.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.main_fragment);
            if(f instanceof MangaTabFragment) {
                mangaFragment = (MangaTabFragment) f;
            }
            if(f instanceof FavoritesFragment) {
                favoritesFragment = (FavoritesFragment) f;
                initialButton = favoritesButton;
                initialTabIndex = 1;
            }
            if(f instanceof BookmarksFragment) {
                bookmarksFragment = (BookmarksFragment) f;
                initialButton = bookmarksButton;
                initialTabIndex = 2;
            }
            if(f instanceof LoginFragment) {
                LoginFragment login = (LoginFragment) f;
                // The two login fragments share a class, so their title tells them apart; any
                // title other than the favorites one counts as bookmarks.
                if(login.getTitle().equals(getResources().getString(R.string.fragment_favorites))) {
                    favoritesLogin = (LoginFragment) f;
                    initialButton = favoritesButton;
                    initialTabIndex = 1;
                } else {
                    bookmarksLogin = (LoginFragment) f;
                    initialButton = bookmarksButton;
                    initialTabIndex = 2;
                }
            }
            if(f instanceof SettingsFragment) {
                settingsFragment = (SettingsFragment) f;
                initialButton = settingsButton;
                initialTabIndex = 3;
            }
        }

        selectTab(initialTabIndex);
        highlightTab(initialButton);
    }

    public void selectTab(int index) {
        // Indexes other than 1 to 3 fall through to the manga tab.
        switch(index) {
            case 1:
                currentFragment = getFavoritesFragment();
                break;

            case 2:
                currentFragment = getBookmarksFragment();
                break;

            case 3:
                currentFragment = getSettingsFragment();
                break;

            case 0:
            default:
                needsTabReset = true;
                currentFragment = getMangaFragment();
                break;
        }

        commitCurrentFragment();
    }

    public final void removeCurrentFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Expects currentFragment to be set; onSuccess calls this before reassigning it.
        transaction.remove(currentFragment);
        transaction.commit();
    }

    public final void commitCurrentFragment() {
        // Skips the commit when the activity is not running, which avoids committing after state
        // is saved; isAdded() on the fragment also blocks a repeat commit.
        if(isRunning() && !currentFragment.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_fragment, currentFragment);
            transaction.commit();
        }
    }

    @Override
    public void openDrawer() {
        handler.post(new OpenDetailRunnable());
    }

    @Override
    public void handleFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.drawer_series_detail, fragment);
        // Commits allowing state loss, unlike the commit() used elsewhere.
        transaction.commitAllowingStateLoss();
    }

    public View.OnClickListener tabClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            onTabSelected(v);
        }
    };

    public final void onTabSelected(View v) {
        // The tab is highlighted and switched even when the network is down; the toast only warns.
        highlightTab(v);

        if(!ApiClient.isNetworkAvailable(this)) {
            Toast toast = Toast.makeText(getBaseContext(), R.string.not_available_network, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // An unknown id falls to the manga tab, as in selectTab.
        switch(v.getId()) {
            case R.id.main_button_favorites:
                selectTab(1);
                break;

            case R.id.main_button_bookmarks:
                selectTab(2);
                break;

            case R.id.main_button_settings:
                selectTab(3);
                break;

            case R.id.main_button_manga:
            default:
                selectTab(0);
                break;
        }
    }

    public final void highlightTab(View tabView) {
        View tabImage = (View) tabView.getTag();

        // Every tab is dimmed first, so only the tab passed in ends up highlighted.
        for(View v : tabViews) {
            dimTab(v);
        }

        tabView.setSelected(true);
        // On tablets the selected tab keeps the black background that dimTab set, and only its
        // selected state and full image opacity mark it.
        if(!tablet) {
            tabView.setBackgroundColor(getResources().getColor(R.color.main_tab_selected_bg));
        }
        tabImage.setAlpha(1.0f);
    }

    public final void dimTab(View tabView) {
        View tabImage = (View) tabView.getTag();
        tabView.setSelected(false);
        tabView.setBackgroundColor(getResources().getColor(R.color.black));
        // Images of unselected tabs show at 45 percent opacity.
        tabImage.setAlpha(0.45f);
    }

}
