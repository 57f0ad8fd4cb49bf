package app.library.tasks;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import app.api.SeriesSummary;
import app.session.ApiException;
import app.async.BackgroundTask;
import app.base.UserPrefs;

import com.obvovan.app.MangaApplication;

/**
 * Favourites a series on the server, then records it locally.
 */
public class AddFavoriteTask extends BackgroundTask<Void> {
	public SeriesSummary series;
	public MangaApplication application;
	public View view;
	public Animation animation;

	public AddFavoriteTask(Context context, SeriesSummary series, View view, Animation animation) {
		this.series = series;
		UserPrefs.getUserId(context);
		application = MangaApplication.from(context);
		this.view = view;
		this.animation = animation;
	}

    @Override
    public void onFinally() {
    	super.onFinally();
    	
    	// The result is decided after the request, from the local favourites: onResult adds the
    	// series only when the request succeeded, and one already a favourite also counts.
    	if (application.isFavorite(series)) {
    		onComplete(true, "");
    	} else {
    		onComplete(false, "Error adding favorite");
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

		// The selected state is set before the local record is added, and only when a view was
		// supplied.
		if (view != null) {
			view.setSelected(true);
		}

		application.addFavoriteSeries(series);
	}

	@Override
	public Void call() throws ApiException {

		application.getApi().addFavorite(series.seriesId);
		
		return null;
	}

	@Override
	public void onInterrupted(InterruptedException e) {
		super.onInterrupted(e);
	}

	@Override
	public void onException(Exception e) {
		super.onException(e);
	}

	/**
	 * Throws a NullPointerException unless a subclass overrides it.
	 */
	public void onComplete(boolean success, String message) {
		// Callers override this to receive the outcome.
		throw null;
	}
}
