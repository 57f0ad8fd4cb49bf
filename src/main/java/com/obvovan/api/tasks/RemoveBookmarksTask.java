package com.obvovan.api.tasks;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.obvovan.api.BookmarkItem;
import com.obvovan.app.MangaApplication;
import com.obvovan.app.MangaPreferences;
import com.obvovan.util.SafeAsyncTask;

/**
 * Remove bookmark from server/local.
 */
public class RemoveBookmarksTask extends SafeAsyncTask<Void> {
	private long userId;
	private BookmarkItem bookmarkItem;
	private MangaApplication app;
	private View view;
	private Animation animation;

	protected RemoveBookmarksTask(Context context, BookmarkItem item, View view, Animation anim) {
		userId = MangaPreferences.getUserId(context);
		app = MangaApplication.getApp(context);
		bookmarkItem = item;
		this.view = view;
		this.animation = anim;
	}

	protected RemoveBookmarksTask(Context context, long pageId, View view, Animation anim) {
		userId = MangaPreferences.getUserId(context);
		app = MangaApplication.getApp(context);
		// Looks up the stored bookmark; if none exists for this page the item is null, call fails
		// and the task reports an error.
		bookmarkItem = app.getBookmark(pageId);
		this.view = view;
		this.animation = anim;
	}

	@Override
	protected void onPreExecute() {
		if (view != null && animation != null) {
			view.startAnimation(animation);
		}
	}

	@Override
	protected void onSuccess(Void aVoid) throws Exception {
		super.onSuccess(aVoid);
		app.invalidateBookmark(bookmarkItem);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		// If missing or still valid, means not removed successfully
		if (bookmarkItem == null || bookmarkItem.isValid) {
			onFinish(false, "Error removing bookmark");
		} else {
			onFinish(true, "");
		}
	}

	@Override
	public Void call() throws Exception {
		// Server ids come from the bookmark item, so it must be non-null by the time the task
		// runs.
		app.getNetwork().removeBookmarks(userId, bookmarkItem.chapterId, bookmarkItem.pageId);
		return null;
	}

	protected void onFinish(boolean success, String errorMessage) {

	}
}
