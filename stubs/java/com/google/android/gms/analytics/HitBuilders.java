// Stand-in for Google Play services Analytics (com.google.android.gms.analytics.HitBuilders), which
// does not resolve here. Only the members com.obvovan.track.GoogleAnalytics calls; each builder
// collects its fields into a map that Tracker.send records.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> fields = new LinkedHashMap<String, String>();

        protected HitBuilder(String hitType) {
            fields.put("hitType", hitType);
        }

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            fields.put(name, value);
            return (T) this;
        }

        /**
         * Keys the value as "dimension" plus the index, while the Play services builder uses "&cd"
         * plus the index.
         */
        public T setCustomDimension(int index, String dimension) {
            return set("dimension" + index, dimension);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<String, String>(fields);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("appview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }
    }
}
