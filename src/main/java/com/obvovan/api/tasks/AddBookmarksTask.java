/*
 * Records a page bookmark on the server and then in the application's local store. The constructor
 * reads the user id from preferences, call sends the user, chapter and page ids over the network,
 * and onSuccess adds the item locally and marks it valid. onFinally reports the outcome through
 * the empty onFinish hook, which subclasses override because both constructors are protected.
 */
package com.obvovan.api.tasks;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.obvovan.api.BookmarkItem;
import com.obvovan.app.MangaApplication;
import com.obvovan.app.MangaPreferences;
import com.obvovan.util.SafeAsyncTask;

/**
 * Add bookmark to server/local.
 */
public class AddBookmarksTask extends SafeAsyncTask<Void> {
	private long userId;
	private long chapterId;
	private long pageId;
	private BookmarkItem bookmarkItem;
	private MangaApplication app;
	private View view;
	private Animation anim;

	protected AddBookmarksTask(Context context, String seriesTitle, long seriesId, long chapterId, long chapterNum, long pageId, long pageNum, String imageUrl, View view, Animation anim) {
		// Wraps the loose series and page values in a BookmarkItem and delegates to the item
		// constructor.
		this(context, new BookmarkItem(seriesTitle, seriesId, chapterId, chapterNum, pageId, pageNum, imageUrl), view, anim);
	}

	protected AddBookmarksTask(Context context, BookmarkItem item, View view, Animation anim) {
		userId = MangaPreferences.getUserId(context);
		app = MangaApplication.getApp(context);
		bookmarkItem = item;
		this.chapterId = item.chapterId;
		this.pageId = item.pageId;
		this.view = view;
		this.anim = anim;
	}

	@Override
	protected void onPreExecute() {
		if (view != null && anim != null) {
			view.startAnimation(anim);
		}
	}

	@Override
	protected void onSuccess(Void aVoid) throws Exception {
		super.onSuccess(aVoid);
		app.addBookmark(bookmarkItem);
		bookmarkItem.isValid = true;
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		// Success is read from local state: it holds whenever the app has a bookmark for this page
		// id, whatever call did.
		if (app.getBookmark(pageId) == null) {
			onFinish(false, "Error adding bookmark");
		} else {
			onFinish(true, "");
		}
	}

	@Override
	public Void call() throws Exception {
		app.getNetwork().setBookmarks(userId, chapterId, pageId);
		return null;
	}

	protected void onFinish(boolean success, String errorMessage) {

	}
}
