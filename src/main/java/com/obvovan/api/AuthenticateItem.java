/*
 * Turns the JSON body of a login response into an immutable AuthenticateItem that holds the auth
 * token, the numeric user id, the premium string and two push-notification flags. parseItem reads
 * the top-level error flag first. Only when that flag is false does it descend into data and
 * data.user, and then into the optional user_setting. A server-reported error and any parse
 * failure both come back as an item flagged as an error rather than as an exception. So callers
 * always get a non-null item, but must check its error state before using the token.
 */
package com.obvovan.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 {"user_setting":{"series_push":true,"chapter_push":true},
 "favorite_series_ids":[3437,3615],
 "bookmark_page_ids":[168973,168983],
 "data":{"auth":"<auth-token>",
 "user":{"user_id":"604","premium":"","premium_id":"","level":"0"}},
 "error":false,"message":"logged in"}
 */
public class AuthenticateItem extends ResponseItem {
    // member variables
    public final String authToken;
    public final long userId;
    public final String premiumString;
    public final boolean isPremium;
    public final boolean isPushNewSeries;
    public final boolean isPushNewChapter;

    // constructors
    public AuthenticateItem(boolean isError, String msg, String auth, long uid, String premium,
            boolean newSeries, boolean newChapter) {
        super(isError, msg);
        this.authToken = auth;
        this.userId = uid;
        this.premiumString = premium;
        // isPremium is derived here, not passed in: it is true for any non-empty premium string.
        // The premium argument therefore must not be null, or this line throws.
        this.isPremium = !premiumString.isEmpty();
        this.isPushNewSeries = newSeries;
        this.isPushNewChapter = newChapter;
    }

    public static AuthenticateItem parseItem(String s) {
        AuthenticateItem item;
        try {
            // attempt to create the top JSONObject
            JSONObject whole = new JSONObject(s);

            // test; this is the error without the exception, so this
            // AuthenticateItem will be an error
            boolean isError = whole.getBoolean("error");
            if (isError) {
                // Server-reported failure: the server's message is kept, and the other fields get
                // the same placeholders as the catch path below (empty token, uid 0, both push
                // flags on).
                item = new AuthenticateItem(true, whole.getString("message"), "", 0, "", true, true);
            } else {
                // parse out data->(auth,user)
                JSONObject data = whole.getJSONObject("data");
                String authToken = data.getString("auth");

                // parse out data->user
                JSONObject user = data.getJSONObject("user");
                // In the sample user_id arrives as a JSON string ("604"); getLong converts a
                // numeric string, so this yields 604L. A non-numeric value throws and lands in the
                // catch.
                long uid = user.getLong("user_id");

                // a non-empty premium string marks a premium user
                String premium = user.getString("premium");

                // set default
                boolean newSeries = true;
                boolean newChapter = true;

                // parse out the user_settings
                if (whole.has("user_setting")) {
                    // If user_setting is present, both series_push and chapter_push are required.
                    // Missing either one throws and fails the whole login parse, not just the
                    // settings.
                    JSONObject userSettings = whole.getJSONObject("user_setting");
                    newSeries = userSettings.getBoolean("series_push");
                    newChapter = userSettings.getBoolean("chapter_push");
                }

                // parse the favorite series
                if (whole.has("favorite_series_ids")) {
                    JSONArray favArray = whole.getJSONArray("favorite_series_ids");
                    List<Integer> favoriteList = new ArrayList<Integer>(favArray.length());
                    for (int i = 0; i < favArray.length(); i++) {
                        favoriteList.add(favArray.getInt(i));
                    }
                }
                // parse the bookmarked pages
                if (whole.has("bookmark_page_ids")) {
                    JSONArray bookmarkArray = whole.getJSONArray("bookmark_page_ids");
                    List<Integer> bookmarkList = new ArrayList<Integer>(bookmarkArray.length());
                    for (int i = 0; i < bookmarkArray.length(); i++) {
                        bookmarkList.add(bookmarkArray.getInt(i));
                    }
                }

                // we won, return
                item = new AuthenticateItem(false, "", authToken, uid, premium, newSeries, newChapter);
            }
        } catch (Exception e) {
            // Any exception, such as malformed JSON or a missing data, auth or user key, becomes
            // an error item whose message is the exception text.
            item = new AuthenticateItem(true, e.toString(), "", 0, "", true, true);
        }

        return item;
    }
}
