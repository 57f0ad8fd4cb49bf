/*
 * Persists the signed-in user's id, auth token, session id, username, premium flag and other
 * string values in the private SharedPreferences file "UserInformation". Every accessor goes
 * through getPrefs, so all of them share that one file. Each setter commits synchronously before
 * returning. Getters fall back to a default when the key is absent: -1 for the id, an empty string
 * for token, session and premium, and null for username, GCM hash and arbitrary keys.
 */
package app.base;

import android.content.Context;
import android.content.SharedPreferences;

public final class UserPrefs {
    public static long getUserId(Context context) {
        // -1 is the value returned when no id has ever been stored.
        return getPrefs(context).getLong("USER_ID", -1);
    }

    public static void setUserId(Context context, long userId) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong("USER_ID", userId);
        // commit() writes to disk on the calling thread before returning, so a read right after
        // this call sees the new id.
        editor.commit();
    }

    public static String getAuthToken(Context context) {
        return getPrefs(context).getString("AUTH_TOKEN", "");
    }

    public static void setAuthToken(Context context, String token) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("AUTH_TOKEN", token);
        editor.commit();
    }

    public static String getSessionId(Context context) {
        return getPrefs(context).getString("CROLL_MANGA_SESS_ID", "");
    }

    public static void setSessionId(Context context, String token) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("CROLL_MANGA_SESS_ID", token);
        editor.commit();
    }

    public static String getUsername(Context context) {
        // Unlike the token and session getters, a missing username comes back as null, not as an
        // empty string.
        return getPrefs(context).getString("USERNAME", null);
    }

    public static void setUsername(Context context, String username) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("USERNAME", username);
        editor.commit();
    }

    public static String getPremium(Context context) {
        return getPrefs(context).getString("PREMIUM", "");
    }

    public static void setPremium(Context context, String premium) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("PREMIUM", premium);
        editor.commit();
    }

    public static String getGcmHash(Context context) {
        // No dedicated setter exists here; the value can be written through putString with the
        // same "GCM_HASH" key.
        return getPrefs(context).getString("GCM_HASH", null);
    }

    public static void clear(Context context) {
        // Removes every key in the file, including any written through putString, and commits
        // synchronously.
        getPrefs(context).edit().clear().commit();
    }

    public static String getString(Context context, String key) {
        // Generic read for keys without a dedicated accessor; returns null when the key is absent.
        return getPrefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static SharedPreferences getPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences("UserInformation", Context.MODE_PRIVATE);
    }

}
