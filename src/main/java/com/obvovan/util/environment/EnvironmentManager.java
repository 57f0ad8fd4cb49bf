/*
 * Persists the chosen environment as its URL string in shared preferences and reads it back as an
 * Environment, using the build default's URL when nothing is stored.
 */
package com.obvovan.util.environment;

import android.content.SharedPreferences;

public class EnvironmentManager {
    public static final String KEY_ENVIRONMENT = "environment";

    private final SharedPreferences store;

    public EnvironmentManager(SharedPreferences store) {
        this.store = store;
    }

    public void setEnvironment(Environment environment) {
        store.edit().putString(KEY_ENVIRONMENT, environment.url()).apply();
    }

    public Environment getEnvironment() {
        return Environment.fromUrl(store.getString(KEY_ENVIRONMENT, Environment.DEFAULT.url()));
    }
}
