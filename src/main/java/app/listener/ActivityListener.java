package app.listener;

import android.app.Activity;

/**
 * Receives an Activity to act on; implementations decide what handling means.
 */
public interface ActivityListener {
    public void handleActivity(Activity activity);
}
