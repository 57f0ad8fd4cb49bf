// Stand-in for Google Play services Analytics (com.google.android.gms.analytics.Tracker), which no
// registry serves. Only the members com.obvovan.track.GoogleAnalytics calls; sent hits are kept in
// memory (with the screen name current at sending) and logged, instead of being uploaded.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private String screenName;
    private final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new LinkedHashMap<String, String>(hit);
        if (screenName != null) {
            recorded.put("screenName", screenName);
        }
        synchronized (sent) {
            sent.add(recorded);
        }
        Log.d("Tracker", "hit " + recorded);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sent) {
            return Collections.unmodifiableList(new ArrayList<Map<String, String>>(sent));
        }
    }
}
