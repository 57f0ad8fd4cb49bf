package com.google.firebase.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.firebase.events.Publisher;

/**
 * Holds the data collection flag for one persistence key, read once at construction and cached in
 * dataCollectionDefaultEnabled.
 */
public class DataCollectionConfigStorage {

    /**
     * Key of the data collection flag, read from the preferences or the manifest metadata.
     */
    private static final String FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED =
            "firebase_data_collection_default_enabled";
    public final SharedPreferences sharedPreferences;
    public final Context applicationContext;
    /**
     * Written only by the constructor within this class; isEnabled() returns it under the instance
     * lock.
     */
    public boolean dataCollectionDefaultEnabled;

    public DataCollectionConfigStorage(Context context, String persistenceKey, Publisher publisher) {
        // Wraps the context first so the preferences below come from the wrapped context, not the
        // one passed in.
        this.applicationContext = directBootSafe(context);
        // One preferences file per persistence key, e.g. key "x" gives file
        // "com.google.firebase.common.prefs:x"; MODE_PRIVATE limits it to this app.
        sharedPreferences = this.applicationContext.getSharedPreferences("com.google.firebase.common.prefs:"
                + persistenceKey, Context.MODE_PRIVATE);
        // Evaluated once, so later changes to the preference or manifest are not seen through
        // isEnabled().
        this.dataCollectionDefaultEnabled = readAutoDataCollectionEnabled();
    }

    /**
     * Device protected storage can be read before the user unlocks the device, so the flag can be
     * read then too.
     */
    public static Context directBootSafe(Context context) {
        // Below API 24 the context is used as given; from 24 on it is its device protected
        // storage context.
        if (Build.VERSION.SDK_INT < 24) {
            return context;
        }

        return ContextCompat.createDeviceProtectedStorageContext(context);
    }

    /**
     * Called from the constructor, so sharedPreferences and applicationContext must be set before
     * it runs.
     */
    public final boolean readAutoDataCollectionEnabled() {
        // A stored preference wins over the manifest; the true default of getBoolean is never
        // used because contains() was checked first.
        if (sharedPreferences.contains(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED)) {
            return sharedPreferences.getBoolean(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED, true);
        }
        return readManifestDataCollectionEnabled();
    }

    /**
     * Read the Data Collection flag from the AndroidManifest.
     */
    public final boolean readManifestDataCollectionEnabled() {
        // Any missing piece (no package manager, no application info, no metadata, no key, or an
        // unknown package) ends in the true default below.
        try {
            final PackageManager packageManager = applicationContext.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager
                        .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null
                        && applicationInfo.metaData != null
                        && applicationInfo.metaData.containsKey(
                        FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED)) {
                    // Reached only when the key is present; a value that is not a boolean reads as
                    // false.
                    return applicationInfo.metaData.getBoolean(
                            FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Fall through to the default (true).
        }
        return true;
    }

    /**
     * Indicate whether Firebase data collection should be enabled for this app.
     */
    public synchronized boolean isEnabled() {
        return dataCollectionDefaultEnabled;
    }
}
