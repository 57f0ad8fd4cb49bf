/*
 * Reports a set of viewed page ids to the server, together with the user id and premium string
 * read from preferences when the task is built. onFinally empties the caller's set, because the
 * constructor keeps the reference it was given.
 */
package com.obvovan.api.tasks;

import android.content.Context;

import com.obvovan.api.Network;
import com.obvovan.app.MangaApplication;
import com.obvovan.app.MangaPreferences;
import com.obvovan.util.SafeAsyncTask;

import java.util.Set;

public class PageViewTrackTask extends SafeAsyncTask<Void> {
	private long userId;
	private Set<Long> trackedPageIDs;
	private String premium;
	private Network network;

	public PageViewTrackTask(Context context, Set<Long> trackedPageIDs) {
		userId = MangaPreferences.getUserId(context);
		premium = MangaPreferences.getPremium(context);
		this.trackedPageIDs = trackedPageIDs;
		network = ((MangaApplication) context.getApplicationContext()).getNetwork();
	}

	/**
	 * Joins the ids with commas and no trailing comma in the set's iteration order, so {4, 9}
	 * gives "4,9" and an empty set gives an empty string.
	 */
	private String pageViewTrackInfo(Set<Long> trackedPageIDs) {

		String info = "";
		Object[] arr = trackedPageIDs.toArray();

		for (int z = 0; z < arr.length; z++) {
			if (z != arr.length - 1) {
				info += arr[z].toString() + ",";
			} else {
				info += arr[z].toString();
			}
		}

		return info;
	}

	@Override
	public Void call() throws Exception {
		network.pageViewTrack(userId, pageViewTrackInfo(trackedPageIDs), premium);
		return null;
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		trackedPageIDs.clear();
	}
}
