/*
 * Saves read progress for a chapter. call sends the user id, series id and the current page's
 * chapter and page ids to the server, then records the last read page locally.
 */
package com.obvovan.api.tasks;

import android.content.Context;

import com.obvovan.api.Network;
import com.obvovan.api.PageItem;
import com.obvovan.app.MangaApplication;
import com.obvovan.app.MangaPreferences;
import com.obvovan.util.SafeAsyncTask;

/**
 * Set the read progress of chapter in a series (using page_id,not page_number)
 */
public class SetChapterProgressTask extends SafeAsyncTask<Void> {
	private long seriesId;
	private PageItem currentPage;
	private Network network;
	private Context context;
	private int screen;

	public SetChapterProgressTask(Context context, long seriesId, PageItem currentPage, int screen) {
		this.context = context;
		this.seriesId = seriesId;
		this.currentPage = currentPage;
		this.network = ((MangaApplication) (context.getApplicationContext())).getNetwork();
		this.screen = screen;
	}

	@Override public Void call() throws Exception {
		network.setChapterProgress(MangaPreferences.getUserId(context), seriesId, currentPage.getChapterId(), currentPage.getPageId());

		// This runs only if the network call did not throw, and the stored value is screen plus
		// one, so screen 0 is stored as 1.
		MangaApplication.getApp(context)
				.setChapterLastReadPage(currentPage.getChapterId(), screen + 1);
		return null;
	}
}
