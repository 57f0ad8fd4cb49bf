package app.library.tasks;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import app.api.ReaderPage;
import app.session.ApiException;
import app.async.BackgroundTask;
import app.base.UserPrefs;

import com.obvovan.app.MangaApplication;

/**
 * Removes a bookmark on the server, then deletes it locally.
 */
public class RemoveBookmarkTask extends BackgroundTask<Void> {
	public MangaApplication application;
	public ReaderPage bookmark;
	public View view;
	public Animation animation;

	public RemoveBookmarkTask(Context context, ReaderPage bookmark, View view, Animation animation) {
		UserPrefs.getUserId(context);
		application = MangaApplication.from(context);
		this.bookmark = bookmark;
		this.view = view;
		this.animation = animation;
	}

	/**
	 * The bookmark is looked up by page id through findBookmark. If that finds nothing, bookmark is null
	 * and onFinally fails on bookmark.active.
	 */
	public RemoveBookmarkTask(Context context, long bookmarkId, View view, Animation animation) {
		UserPrefs.getUserId(context);
		application = MangaApplication.from(context);
		this.bookmark = application.findBookmark(bookmarkId);
		this.view = view;
		this.animation = animation;
	}

    @Override
    public void onFinally() {
    	super.onFinally();
    	
    	// The outcome is reported after call() runs. A bookmark still active is reported as a failure.
    	if (bookmark.active) {
    		onComplete(false, "Error removing bookmark");
    	} else {
    		onComplete(true, "");
    	}
    }

	@Override
	public void onPreExecute() {
		if (view != null && animation != null) {
			view.startAnimation(animation);
		}
	}

	@Override
	public void onResult(Void unused) {
		super.onResult(unused);

		application.deleteBookmark(bookmark);
	}

	@Override
	public Void call() throws ApiException {
		// The request is keyed by chapterId and pageId, not by a bookmark id.
		application.getApi().removeBookmark(bookmark.chapterId, bookmark.pageId);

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
