/*
 * Lets a host activity take over after a login that closes this screen.
 */
package app.ui;

public interface OnLoginSuccessListener {
	public void onSuccess();
}
