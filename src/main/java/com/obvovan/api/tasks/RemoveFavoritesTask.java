/*
 * Removes a series from the user's favourites on the server, then from the application's local
 * list. call sends the user id from preferences with the series id, and onSuccess clears the
 * optional view's selected state and removes the series locally. onFinally hands the outcome to
 * the empty onFinish hook, which subclasses override because the constructor is protected.
 */
package com.obvovan.api.tasks;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.obvovan.api.SeriesItem;
import com.obvovan.app.MangaApplication;
import com.obvovan.app.MangaPreferences;
import com.obvovan.util.SafeAsyncTask;

/**
 * Remove favourite from server/local.
 */
public class RemoveFavoritesTask extends SafeAsyncTask<Void> {
	private long userId;
	private SeriesItem seriesItem;
	private MangaApplication application;
	private View view;
	private Animation animation;

	protected RemoveFavoritesTask(Context context, SeriesItem item, View image, Animation anim) {
		seriesItem = item;
		userId = MangaPreferences.getUserId(context);
		application = MangaApplication.getApp(context);
		view = image;
		animation = anim;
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
		// The view is optional, and it is deselected only after the server call returned without
		// throwing.
		if (view != null) {
			view.setSelected(false);
		}
		application.removeFavorite(seriesItem);
	}

	@Override
	protected void onInterrupted(InterruptedException e) {
		super.onInterrupted(e);
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		super.onException(e);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		// Success means the series is no longer a favourite locally, so a series that was never
		// stored also counts as removed.
		if (application.isFavorite(seriesItem)) {
			onFinish(false, "Error removing favorite");
		} else {
			onFinish(true, "");
		}
	}

	@Override
	public Void call() throws Exception {
		application.getNetwork().removeFavorites(userId, seriesItem.seriesId);
		return null;
	}

	protected void onFinish(boolean success, String errorMessage) {

	}
}
