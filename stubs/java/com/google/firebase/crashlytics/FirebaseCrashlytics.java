// Stand-in for the Firebase Crashlytics SDK (com.google.firebase.crashlytics), which does not resolve here.
// Holds only what app.tracking.SeriesTracker calls: getInstance() and setCustomKey, keeping the keys in a map.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /**
     * Kept only here; Crashlytics sends keys with crash reports.
     */
    private final Map<String, Object> customKeys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }
}
