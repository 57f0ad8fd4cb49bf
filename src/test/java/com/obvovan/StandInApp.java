package com.obvovan;

import android.provider.Settings;

import app.environment.EnvironmentPrefs;
import app.environment.ServerEnvironment;

import com.obvovan.app.MangaApplication;

/**
 * The app as it starts on a device that talks to the web API stand-in: before MangaApplication's
 * own onCreate runs, the environment setting selects LOCAL and the device gets its ANDROID_ID,
 * which Robolectric leaves unset. Named in robolectric.properties.
 */
public class StandInApp extends MangaApplication {
    @Override
    public void onCreate() {
        StandIn.start();
        new EnvironmentPrefs(getSharedPreferences("environment", MODE_PRIVATE)).setEnvironment(ServerEnvironment.LOCAL);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device-1");
        // Runs last, so MangaApplication's own start-up already finds the LOCAL environment and
        // the device id set above.
        super.onCreate();
    }
}
