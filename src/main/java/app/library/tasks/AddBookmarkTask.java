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
 * Adds a bookmark for a reader page, then saves it locally once the call has finished.
 */
public class AddBookmarkTask extends BackgroundTask<Void> {
	public MangaApplication application;
	public long chapterId;
	public long pageId;
	public ReaderPage bookmark;
	public View view;
	public Animation animation;

	public AddBookmarkTask(Context context, String seriesTitle, long seriesId,
		long chapterId, long chapterNumber,
		long pageId, long pageNumber,
		String thumbUrl, View view, Animation animation) {
		this(context,
			new ReaderPage(seriesTitle, seriesId, chapterId, chapterNumber, pageId, pageNumber, thumbUrl),
			view, animation);
	}

	/**
	 * The user id is read but its value is not kept. Its chapterId and pageId are the
	 * bookmark's, and these are the two values sent to addBookmark.
	 */
	public AddBookmarkTask(Context context, ReaderPage bookmark, View view, Animation animation) {
		UserPrefs.getUserId(context);
		application = MangaApplication.from(context);
		this.bookmark = bookmark;
		this.chapterId = bookmark.chapterId;
		this.pageId = bookmark.pageId;
		this.view = view;
		this.animation = animation;
	}

    @Override
    public void onFinally() {
    	super.onFinally();

    	// The outcome is reported after call() runs, based only on whether findBookmark finds
    	// pageId.
    	if (application.findBookmark(pageId) == null) {
    		onComplete(false, "Error adding bookmark");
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
		
		application.saveBookmark(bookmark);
    	// The bookmark is marked active only after saveBookmark has run.
    	bookmark.active = true;
	}

	@Override
	public Void call() throws ApiException {
		application.getApi().addBookmark(chapterId, pageId);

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
