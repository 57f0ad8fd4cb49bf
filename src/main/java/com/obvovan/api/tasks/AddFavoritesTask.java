/*
 * Marks a series as a favourite on the server, then locally. call sends the user id from
 * preferences with the series id, and onSuccess selects the optional view and adds the series to
 * the application's favourites. onFinally passes the outcome to the empty onFinish hook, which
 * subclasses override because the constructor is protected.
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
 * Add favourite to server/local.
 */
public class AddFavoritesTask extends SafeAsyncTask<Void> {
	private long userId;
	private SeriesItem seriesItem;
	private MangaApplication app;
	private View view;
	private Animation anim;

	protected AddFavoritesTask(Context context, SeriesItem item, View image, Animation anim) {
		seriesItem = item;
		userId = MangaPreferences.getUserId(context);
		app = MangaApplication.getApp(context);
		view = image;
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
		// The view is optional, and it is selected only after the server call returned without
		// throwing.
		if (view != null) {
			view.setSelected(true);
		}
		app.addFavorite(seriesItem);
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
		// The outcome comes from isFavorite, so a series already stored as a favourite also yields
		// success.
		if (app.isFavorite(seriesItem)) {
			onFinish(true, "");
		} else {
			onFinish(false, "Error adding favorite");
		}
	}

	@Override
	public Void call() throws Exception {
		app.getNetwork().setFavorites(userId, seriesItem.seriesId);
		return null;
	}

	protected void onFinish(boolean success, String errorMessage) {

	}
}
