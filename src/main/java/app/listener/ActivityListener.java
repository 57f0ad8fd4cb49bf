package app.listener;

import android.app.Activity;

/**
 * Receives the Back key for an Activity; implementations decide what Back does.
 */
public interface ActivityListener {
    public void onBackPressed(Activity activity);
}
