/*
 * Names each API base URL the app can target; fromUrl maps a stored URL back to its constant.
 */
package com.obvovan.util.environment;

import com.elbenia.obvovan.BuildConfig;

public enum Environment {
    PRODUCTION("https://api-manga.example/"),
    STAGING("https://stage-api-manga.example/");

    final String url;
    static final Environment DEFAULT = BuildConfig.DEFAULT_ENVIRONMENT;

    static Environment fromUrl(String url) {
        for (Environment environment : Environment.values()) {
            if (environment.url.equals(url)) {
                return environment;
            }
        }

        // A null or unmatched URL falls through to the build default.
        return DEFAULT;
    }

    Environment(String apiUrl) {
        this.url = apiUrl;
    }

    public String url() {
        return url;
    }
}
