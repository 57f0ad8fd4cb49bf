/*
 * Pushes a map of settings through updateSettings in the background. It then checks whether the
 * stored preferences now hold the expected values and reports both the match and the update
 * message.
 */
package app.library.tasks;

import android.content.Context;

import app.async.BackgroundTask;
import app.base.UserPrefs;

import com.obvovan.app.MangaApplication;

import java.util.Map;

public class MatchSettingsTask extends BackgroundTask<Void> {
	public String result;
	public MangaApplication application;
	public Map<String, String> expected;

	public MatchSettingsTask(Context context, Map<String, String> expectedValues) {
		application = MangaApplication.from(context);
		this.expected = expectedValues;
	}

    @Override
    public void onFinally() {
    	super.onFinally();

		// Starts true so an empty map counts as a match. The first key whose stored value is
		// missing or differs, ignoring case (so "on" matches "ON"), sets it to false and stops the
		// loop.
		boolean isMatch = true;
		for (Map.Entry<String, String> entry : expected.entrySet()) {
			String value = UserPrefs.getString(application, entry.getKey());
			if (value == null || !entry.getValue().equalsIgnoreCase(value)) {
				isMatch = false;
				break;
			}
		}

		// This runs after call(), so result is updateSettings' message, null when it succeeded.
		onComplete(isMatch, result);
    }

	@Override
	public Void call() {
		result = application.updateSettings(expected);
		return null;
	}

	public void onComplete(boolean success, String message) {
		// Callers override this to receive the outcome.
		throw null;
	}
}
