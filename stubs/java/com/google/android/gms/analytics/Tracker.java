// Stand-in for Google Play services Analytics (com.google.android.gms.analytics.Tracker), which
// does not resolve here. Only the members com.obvovan.track.GoogleAnalytics calls; sent hits are logged
// (with the screen name current at sending) instead of being uploaded.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new LinkedHashMap<String, String>(hit);
        // Kept under "screenName", where the real Tracker sets "&cd".
        if (screenName != null) {
            recorded.put("screenName", screenName);
        }
        Log.d("Tracker", "hit " + recorded);
    }
}
