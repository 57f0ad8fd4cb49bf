package app.library.tasks;

import android.content.Context;

import app.session.ApiException;
import app.async.BackgroundTask;

import com.obvovan.app.MangaApplication;

/**
 * Sends the email, subject and message through contactSupport and keeps the reply in result.
 */
public class ResolveUrlTask extends BackgroundTask<Void> {
	public String result;
	public MangaApplication application;
	public String email;
	public String subject;
	public String message;

	public ResolveUrlTask(Context context, String email, String subject, String message) {
		application = MangaApplication.from(context);
		this.email = email;
		this.subject = subject;
		this.message = message;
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
		result = application.getApi().contactSupport(email, subject, message);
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
