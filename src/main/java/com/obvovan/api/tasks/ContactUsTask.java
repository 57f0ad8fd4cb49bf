/*
 * Sends the email, subject and message to the server's contact endpoint and reports the reply
 * through the empty onFinish hook for subclasses.
 */
package com.obvovan.api.tasks;

import android.content.Context;

import com.obvovan.app.MangaApplication;
import com.obvovan.util.SafeAsyncTask;

/**
 * Send "contact us" email to admin.
 */
public class ContactUsTask extends SafeAsyncTask<Void> {
	private String email;
	private String subject;
	private String message;
	private String returnMessage;
	private MangaApplication app;

	protected ContactUsTask(Context context, String email, String subject, String message) {
		app = MangaApplication.getApp(context);
		this.email = email;
		this.subject = subject;
		this.message = message;
	}

	@Override
	public Void call() throws Exception {
		returnMessage = app.getNetwork().contactUs(email, subject, message);
		return null;
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		// A non-null reply means success, and the same string is passed as the message in both
		// cases.
		onFinish(returnMessage != null, returnMessage);
	}

	protected void onFinish(boolean success, String errorMessage) {

	}
}
