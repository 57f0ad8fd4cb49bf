/*
 * Sends screen views and events to the analytics tracker held by the application object. Every hit
 * carries custom dimension 1: the application's premium string, or the fixed placeholder when that
 * is null. Events can also carry a publisher in dimension 2 and a chapter number in dimension 3.
 * The two shorter trackEvent overloads only pass nulls down to the six-argument one, which builds
 * and sends the hit.
 */
package com.obvovan.track;

import android.content.Context;

import com.obvovan.app.MangaApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class GoogleAnalytics {
  // First dimension is premium status;
  private static final String NO_PREMIUM = "n/a";
  /**
   * Index of the dimension that holds the chapter number; dimensions 1 and 2 are written as
   * literals below.
   */
  private static final int THIRD_DIMENSION = 3;

  // Category
  public static final String CATEGORY_BROWSE = "browse";
  public static final String CATEGORY_MANGA = "manga";
  public static final String CATEGORY_USER = "user";
  public static final String CATEGORY_SORT = "sort";
  public static final String CATEGORY_VIEW = "view";

  // Action
  public static final String ACTION_BROWSE_FAVORITES = "browse_favorites";
  public static final String ACTION_BROWSE_SEARCH = "browse_search";
  public static final String ACTION_LOGIN = "login";
  public static final String ACTION_SIGN_UP = "signUp";
  public static final String ACTION_MANGA_VIEW = "manga_view";
  public static final String ACTION_MANGA_FAVORITE = "manga_favorite";
  public static final String ACTION_FREE_TRIAL = "freetrial";
  public static final String ACTION_PAGE_VIEW_GUIDED = "guided_page_view";
  public static final String ACTION_PAGE_VIEW_NORMAL = "normal_page_view";

  private GoogleAnalytics() { }

  public static void trackScreen(Context context, String screenName) {
    Tracker tracker = MangaApplication.from(context).getTracker();
    // The screen name is set on the shared tracker rather than on the hit, so it stays on the
    // tracker for hits sent after this one too.
    tracker.setScreenName(screenName);
    HitBuilders.AppViewBuilder view = new HitBuilders.AppViewBuilder();

    String premiumString = MangaApplication.from(context).getPremium();
    // A null premium string is sent as the placeholder, so dimension 1 is never missing from a
    // screen view.
    if (premiumString != null) {
      view.setCustomDimension(1, premiumString);
    } else {
      view.setCustomDimension(1, NO_PREMIUM);
    }
    tracker.send(view.build());
  }

  public static void trackEvent(Context context, String category, String action) {
    // The nulls make the full overload leave the label, publisher and chapter off the event.
    trackEvent(context, category, action, null, null, null);
  }

  public static void trackEvent(Context context,
                                String category,
                                String action,
                                String label,
                                String publisherSlug) {
    trackEvent(context, category, action, label, publisherSlug, null);
  }

  public static void trackEvent(Context context,
                                String category,
                                String action,
                                String label,
                                String publisherSlug,
                                Integer chapterNum) {
    Tracker tracker = MangaApplication.from(context).getTracker();
    HitBuilders.EventBuilder event = new HitBuilders.EventBuilder()
        .setCategory(category)
        .setAction(action);
    // Optional values are added only when non-null. For example, label "x", publisher "pub" and
    // chapter 12 set the label plus dimensions 2 and 3, with 12 sent as the string "12".
    if (label != null) {
      event.setLabel(label);
    }

    // This repeats trackScreen's premium rule, so events and screen views report dimension 1 the
    // same way.
    String premiumString = MangaApplication.from(context).getPremium();
    if (premiumString != null) {
      event.setCustomDimension(1, premiumString);
    } else {
      event.setCustomDimension(1, NO_PREMIUM);
    }

    if (publisherSlug != null) {
      event.setCustomDimension(2, publisherSlug);
    }

    if (chapterNum != null) {
      event.setCustomDimension(THIRD_DIMENSION, chapterNum.toString());
    }

    tracker.send(event.build());
  }
}
