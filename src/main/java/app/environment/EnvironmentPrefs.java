package app.environment;

import android.content.SharedPreferences;

public class EnvironmentPrefs {
    public final SharedPreferences prefs;

    public EnvironmentPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Stores the URL rather than the enum name; commit() writes synchronously, so a caller that
     * restarts the process right after still finds the new value.
     */
    public void setEnvironment(final ServerEnvironment environment) {
        prefs
                .edit()
                .putString("environment", environment.getUrl())
                .commit();
    }

    public ServerEnvironment getEnvironment() {
        return ServerEnvironment.fromUrl(
                prefs.getString("environment", ServerEnvironment.DEFAULT.getUrl()));
    }
}
