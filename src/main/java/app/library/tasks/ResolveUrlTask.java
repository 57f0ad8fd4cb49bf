package app.library.tasks;

import android.content.Context;

import app.session.ApiException;
import app.async.BackgroundTask;

import com.obvovan.app.MangaApplication;

/**
 * Sends the three slugs through contactSupport and stores the returned text in result.
 */
public class ResolveUrlTask extends BackgroundTask<Void> {
	public String result;
	public MangaApplication application;
	public String seriesSlug;
	public String chapterSlug;
	public String pageToken;

	public ResolveUrlTask(Context context, String seriesSlug, String chapterSlug, String pageToken) {
		application = MangaApplication.from(context);
		this.seriesSlug = seriesSlug;
		this.chapterSlug = chapterSlug;
		this.pageToken = pageToken;
	}

    @Override
    public void onFinally() {
    	super.onFinally();

		// This runs after call(), so result holds the reply; it stays null, reported as a failure,
		// when the request threw.
		onComplete(result != null, result);
    }

	@Override
	public Void call() throws ApiException {
		result = application.getApi().contactSupport(seriesSlug, chapterSlug, pageToken);
		return null;
	}

	/**
	 * Throws a NullPointerException unless a subclass overrides it.
	 */
	public void onComplete(boolean success, String message) {
		// Callers override this to receive the outcome.
		throw null;
	}
}
