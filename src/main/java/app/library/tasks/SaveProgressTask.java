/*
 * Records reading progress for one chapter page by logging the page to the API for the current
 * user, then storing the current page locally.
 */
package app.library.tasks;

import android.content.Context;

import app.api.ApiClient;
import app.api.ChapterPage;
import app.session.ApiException;
import app.async.BackgroundTask;
import app.base.UserPrefs;

import com.obvovan.app.MangaApplication;

public class SaveProgressTask extends BackgroundTask<Void> {
	public Context context;
	public long seriesId;
	public ChapterPage chapter;
	public ApiClient store;
	public int progress;

	public SaveProgressTask(final Context context, final long seriesId, final ChapterPage chapter, final int progress) {
		super();

		this.context = context;
		this.seriesId = seriesId;
		this.chapter = chapter;
		this.store = ((MangaApplication)context.getApplicationContext()).getApi();
		this.progress = progress;
	}

	@Override
	public Void call() throws ApiException {
		store.logChapterPage(UserPrefs.getUserId(context), seriesId, chapter.getChapterId(), chapter.getPageId());

		// Runs only if logChapterPage did not throw. The stored page is progress plus one, so a
		// progress of 0 stores page 1.
		MangaApplication.from(context).setCurrentPage(chapter.getChapterId(), progress + 1);

		return null;
	}
}
