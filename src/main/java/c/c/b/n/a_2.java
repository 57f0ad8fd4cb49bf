package c.c.b.n;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import c.c.b.j.c_2;

/**
 * Holds the data collection flag for one persistence key, read once at construction and cached in
 * c.
 */
public class a_2 {

    /**
     * Key of the data collection flag, read from the preferences or the manifest metadata.
     */
    private static final String FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED =
            "firebase_data_collection_default_enabled";
    public final SharedPreferences b_4;
    public final Context a;
    public boolean c;

    public a_2(Context context, String persistenceKey, c_2 dependencies) {
        // Wraps the context first so the preferences below come from the wrapped context, not the
        // one passed in.
        this.a = a(context);
        b_4 = this.a.getSharedPreferences("com.google.firebase.common.prefs:"
                + persistenceKey, Context.MODE_PRIVATE);
        // Evaluated once, so later changes to the preference or manifest are not seen through a().
        this.c = b();
    }

    public static Context a(Context context) {
        // Below API 24 the context is used as given; from 24 on it is passed through b.f.e.a_2.a.
        if (Build.VERSION.SDK_INT < 24) {
            return context;
        }

        return b.f.e.a_2.a(context);
    }

    public final boolean b() {
        // A stored preference wins over the manifest; the true default on line 40 is never used
        // because contains() was checked first.
        if (b_4.contains(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED)) {
            return b_4.getBoolean(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED, true);
        }
        return c();
    }

    /**
     * Read the Data Collection flag from the AndroidManifest.
     */
    public final boolean c() {
        // Any missing piece (no package manager, no application info, no metadata, no key, or an
        // unknown package) ends in the true default below.
        try {
            final PackageManager packageManager = a.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager
                        .getApplicationInfo(a.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null
                        && applicationInfo.metaData != null
                        && applicationInfo.metaData.containsKey(
                        FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED)) {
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
    public synchronized boolean a() {
        return c;
    }
}
