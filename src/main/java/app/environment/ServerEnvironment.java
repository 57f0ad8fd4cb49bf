package app.environment;

/**
 * This class represents the different environments
 */
public enum ServerEnvironment {
    PRODUCTION("https://api.reader.example/"),
    STAGING("https://stage-api.reader.example/"),
    // The web API stand-in (stubs/server) on this machine, for runs and tests.
    LOCAL("http://127.0.0.1:18080/");

    public static final ServerEnvironment DEFAULT = PRODUCTION;

    public final String url;

    private ServerEnvironment(String url) {
        this.url = url;
    }

    /**
     * Unknown or null URLs fall back to DEFAULT, so a stored value that matches no environment
     * selects production.
     */
    public static ServerEnvironment fromUrl(String url) {
        for(ServerEnvironment env: values()) {
            if(env.getUrl().equals(url)) {
                return env;
            }
        }
        return DEFAULT;
    }

    public String getUrl() {
        return this.url;
    }
}
