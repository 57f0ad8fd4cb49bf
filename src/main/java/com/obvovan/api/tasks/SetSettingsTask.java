/*
 * Sends a map of settings through the application, then checks that each one was stored in
 * preferences. It passes that check and the returned message to the empty onFinish hook.
 */
package com.obvovan.api.tasks;

import android.content.Context;

import com.obvovan.app.MangaApplication;
import com.obvovan.app.MangaPreferences;
import com.obvovan.util.SafeAsyncTask;

import java.util.Map;

/**
 * Set settings to server
 */
public class SetSettingsTask extends SafeAsyncTask<Void> {
	private MangaApplication app;
	private Map<String, String> settingsMap;
	private String message;

	protected SetSettingsTask(Context context, Map<String, String> settingsMap) {
		app = MangaApplication.getApp(context);
		this.settingsMap = settingsMap;
	}

	@Override
	public Void call() throws Exception {
		message = app.setSettings(settingsMap);
		return null;
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		// Check validity
		boolean success = true;
		// A key missing from preferences or stored with another value fails the check, and the
		// comparison ignores case, so "True" matches "true".
		for (Map.Entry<String, String> item : settingsMap.entrySet()) {
			String value = MangaPreferences.getSetting(app, item.getKey());
			if (value == null) {
				success = false;
				break;
			} else if (!item.getValue().equalsIgnoreCase(value)) {
				success = false;
				break;
			}
		}
		onFinish(success, message);
	}

	protected void onFinish(boolean success, String errorMessage) {

	}
}
