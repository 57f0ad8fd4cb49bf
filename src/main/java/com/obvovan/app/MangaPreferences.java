package com.obvovan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * Simple shared preference storage.
 */
public final class MangaPreferences {

	/**
	 * Settings string for setting notification on latest chapter of subscribed series
	 */
	public static final String SETTING_PUSH_CHAPTER = "push_chapter";

	/**
	 * Settings string for setting notification on series that was not subscribed.
	 */
	public static final String SETTING_PUSH_SERIES = "push_series";

	private MangaPreferences() {
	}

	/**
	 * Retrieve application's version number that's being stored.
	 * 
	 * @param context Current context.
	 * @return Version number.
	 */
	private static int getAppVersion(Context context) {
		// Integer.MIN_VALUE when nothing is stored, so a missing entry never equals a real version
		// code and forces a new registration.
		return getPreferences(context).getInt("APP_VERSION", Integer.MIN_VALUE);
	}

	/**
	 * Store application's version number.
	 * 
	 * @param context Current context.
	 * @param version Version number.
	 */
	private static void storeAppVersion(Context context, int version) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("APP_VERSION", version);
		// commit writes synchronously and blocks the calling thread until the file is written.
		editor.commit();
	}

	/**
	 * Stores authorisation token.
	 * 
	 * @param context Current context.
	 * @param authToken Auth token.
	 */
	static void storeAuthToken(Context context, String authToken) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("AUTH_TOKEN", authToken);
		editor.commit();
	}

	/**
	 * Gets the current auth token stored from
	 * {@link #storeAuthToken(android.content.Context, String)}
	 * 
	 * @param context Current context.
	 * @return Auth token.
	 */
	static String getAuthToken(Context context) {
		// Empty string, not null, when no token is stored.
		return getPreferences(context).getString("AUTH_TOKEN", "");
	}

	/**
	 * Stores current logged in user.
	 * 
	 * @param context Current context.
	 * @param userId User ID number.
	 */
	static void storeUserId(Context context, long userId) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("USER_ID", userId);
		editor.commit();
	}

	/**
	 * Gets current logged in user's ID.
	 *
	 * @param context Current context.
	 * @return User ID.
	 */
	public static long getUserId(Context context) {
		// -1 means no user is stored; callers pass this value on to the server as is.
		return getPreferences(context).getLong("USER_ID", -1);
	}

	/**
	 * Stores current logged in user.
	 * 
	 * @param context Current context.
	 * @param user Current user name.
	 */
	static void storeUsername(Context context, String user) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("USERNAME", user);
		editor.commit();
	}

	/**
	 * Gets current logged in user.
	 * 
	 * @param context Current context.
	 * @return Username if logged in. Null otherwise.
	 */
	public static String getUsername(Context context) {
		// Null when no user is stored, which callers can use to tell whether someone is logged in.
		return getPreferences(context).getString("USERNAME", null);
	}

	/**
	 * Get device ID.
	 * @param context Application context
	 * @return Device ID
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Stores current logged in user premium string.
	 *
	 * @param context Current context.
	 * @param premium User premium string.
	 */
	static void storePremium(Context context, String premium) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREMIUM", premium);
		editor.commit();
	}

	/**
	 * Gets current logged in user premium status.
	 * 
	 * @param context Current context.
	 * @return Premium status, or empty string if none is stored.
	 */
	public static String getPremium(Context context) {
		// Empty string when nothing is stored, so callers such as the page tracker always get a
		// non-null value to send.
		return getPreferences(context).getString("PREMIUM", "");
	}

	/**
	 * Stores settings key pair value
	 * @param context Context
	 * @param key Settings key
	 * @param value Settings value
	 */
	static void storeSetting(Context context, String key, String value) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// Settings share one preference file with the fixed keys here, so a setting key equal to
		// one of those would overwrite it.
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Get stored settings given a key
	 * @param context Context
	 * @param key Settings key
	 * @return Key value
	 */
	public static String getSetting(Context context, String key) {
		// Null when the key was never stored, which SetSettingsTask treats as a failed save.
		return getPreferences(context).getString(key, null);
	}

	static private void storeGcmHash(Context context, String regHash) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("GCM_HASH", regHash);
		editor.commit();
	}

	public static String getGcmHash(Context context) {
		return getPreferences(context).getString("GCM_HASH", null);
	}
	/**
	 * Gets the GCM registration ID.
	 * 
	 * @param context Current context.
	 * @return Registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getGcmRegistrationId(Context context) {
		String registrationId = getPreferences(context).getString("GCMRegId", "");
		// Version changes?
		try {
			int registeredVersion = getAppVersion(context);
			int currentVersion =
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// A registration made under another app version is discarded and cleared, so after an
			// update the caller sees "" and must register again.
			if (registeredVersion != currentVersion) {
				storeGcmRegistrationId(context, "");
				return "";
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always be found; failing here is turned into an
			// unchecked exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
		return registrationId;
	}

	/**
	 * Resets all preferences.
	 * 
	 * @param context Current context.
	 */
	public static void reset(Context context) {
		// Clears every key in this file, including user, token, settings and the GCM registration.
		getPreferences(context).edit().clear().commit();
	}

	/**
	 * Stores the registration ID in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context Current context.
	 * @param regid Registration ID.
	 */
	static private void storeGcmRegistrationId(Context context, String regid) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("GCMRegId", regid);
		editor.commit();
	}

	/**
	 * Stores hash, version and id together so getGcmRegistrationId can tell the id belongs to this
	 * version. If the version code cannot be read, nothing is stored.
	 */
	public static void updateGcm(
			Context context, String gcmRegistrationId, String gcmRegistrationHash) {
		int currentVersion;
		try {
			currentVersion =
					context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return;
		}
		storeGcmHash(context, gcmRegistrationHash);
		storeAppVersion(context, currentVersion);
		storeGcmRegistrationId(context, gcmRegistrationId);
	}

	/**
	 * Gets the preferences for the application.
	 * 
	 * @param context Current context.
	 * @return {@link SharedPreferences}
	 */
	private static SharedPreferences getPreferences(Context context) {
		// All values live in one private file named "UserInformation"; every reader and writer
		// here goes through it.
		return context.getSharedPreferences("UserInformation", Context.MODE_PRIVATE);
	}
}
