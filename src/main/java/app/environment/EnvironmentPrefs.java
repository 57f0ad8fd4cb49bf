package app.environment;

import android.content.SharedPreferences;

public class EnvironmentPrefs {
    public final SharedPreferences prefs;

    public EnvironmentPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Stores the URL rather than the enum name; apply() writes asynchronously, so a caller that
     * restarts right after may depend on the write landing first.
     */
    public void setEnvironment(final ServerEnvironment environment) {
        prefs
                .edit()
                .putString("environment", environment.getUrl())
                .apply();
    }

    public ServerEnvironment getEnvironment() {
        return ServerEnvironment.fromUrl(
                prefs.getString("environment", ServerEnvironment.DEFAULT.getUrl()));
    }
}
