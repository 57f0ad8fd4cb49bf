package core.build.config;

/**
 * Build switches. This Maven + aapt build has no release variant and generates no BuildConfig,
 * so every build it makes is a debug build: isRelease is false, and the settings screen shows the
 * server environment switch.
 */
public final class FeatureFlags {
    /**
     * A compile-time constant that readers inline, so changing it needs a full rebuild.
     */
    public static final boolean isRelease = false;

    private FeatureFlags() { }
}
