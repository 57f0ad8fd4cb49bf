/*
 * Wraps the server's form-based HTTP API for an Android client. Each public call builds a
 * name/value parameter list that starts with the device fields and an api_ver entry, adds its own
 * fields, and sends the list through post or get. Requests go to the base URL of the environment
 * captured when the client is constructed. Calls tied to a logged-in user go through runInSession,
 * which adds the stored session id, posts, and turns an "Invalid session." reply into
 * ApiException, all inside RetryHelper.runWithRetry with a SessionRenewer for this client. Login
 * and sign-up store the returned credentials in UserPrefs and then call loadSession, which
 * exchanges the stored auth token for a session id.
 */
package app.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import app.base.UserPrefs;
import app.environment.EnvironmentPrefs;
import app.environment.ServerEnvironment;
import app.session.ApiException;
import app.session.RetryHelper;
import app.session.Session;
import app.session.SessionRenewer;
import app.util.NameValue;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Two shared api_ver entries: baseParams appends the 1.0 one and paramsV2 the 2.0 one, so the
     * same instances end up in every list built from them.
     */
    public static final NameValue<String, String> apiVersion1 = NameValue.of("api_ver", "1.0");
    public static final NameValue<String, String> apiVersion2 = NameValue.of("api_ver", "2.0");
    public final Context context;
    /**
     * Overwritten with ANDROID_ID in the constructor and sent as device_id by newDeviceParams, so
     * every request built from that list carries it.
     */
    public String deviceId = "";
    public final OkHttpClient httpClient;
    public final ServerEnvironment environment;
    public final EnvironmentPrefs environmentPrefs;

    public ApiClient(Context context, EnvironmentPrefs environmentPrefs, OkHttpClient httpClient) {
        this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); // 设备的ID
        this.context = context;
        this.environmentPrefs = environmentPrefs;
        this.httpClient = httpClient;
        // The environment is read once here, so a later environment change in environmentPrefs does
        // not affect this client's base URL.
        this.environment = environmentPrefs.getEnvironment();
    }

    /**
     * Returns a new mutable list on each call, holding the three device fields followed by
     * api_ver=1.0, so callers can append endpoint fields without touching other requests.
     */
    public final List<NameValue<String, String>> baseParams() {
        List<NameValue<String, String>> params = this.newDeviceParams();
        params.add(apiVersion1);
        return params;
    }

    /**
     * Endpoint paths are appended to this string with no separator added, so for "list_series" the
     * request URL is exactly the environment URL followed by list_series.
     */
    public final String getBaseUrl() {
        return this.environment.getUrl();
    }

    /**
     * Builds a fresh ArrayList on each call with the fields in a fixed order: device_type,
     * device_id, then access_token.
     */
    public final List<NameValue<String, String>> newDeviceParams() {
        List<NameValue<String, String>> params = new ArrayList();
        params.add(NameValue.of("device_type", "com.elbenia.manga.android")); // 设备名称
        params.add(NameValue.of("device_id", this.deviceId));
        params.add(NameValue.of("access_token", "YOUR_ACCESS_TOKEN")); // 鉴权
        return params;
    }

    /**
     * Same as baseParams but ends with api_ver=2.0; every call that goes through runInSession
     * starts from this list.
     */
    public final List<NameValue<String, String>> paramsV2() {
        List<NameValue<String, String>> params = this.newDeviceParams();
        params.add(apiVersion2);
        return params;
    }

    public EnvironmentPrefs getEnvironmentPrefs() {
        return this.environmentPrefs;
    }

    /**
     * Returns true as soon as any network that ConnectivityManager reports is in CONNECTED state;
     * a missing service, a null or empty array, or no connected entry gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
        if (allNetworkInfo != null) {
            for (NetworkInfo info : allNetworkInfo) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public String fetchBookmarks() throws ApiException {
        List<NameValue<String, String>> params = this.paramsV2();
        // The method field picks the action on the bookmark endpoint: get here, and set or remove
        // in addBookmark and removeBookmark.
        params.add(NameValue.of("method", "get"));
        return this.runInSession("bookmark", params);
    }

    public String fetchFavorites() throws ApiException {
        List<NameValue<String, String>> params = this.paramsV2();
        // The favorite endpoint is sent the same content_type that listSeries uses, along with
        // method=get.
        params.add(NameValue.of("content_type", "jp_manga"));
        params.add(NameValue.of("method", "get"));
        return this.runInSession("favorite", params);
    }

    public String listSeries() throws ApiException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("content_type", "jp_manga"));
        return this.post("list_series", params);
    }

    /**
     * No parameters are sent, so the URL is the base URL plus list_filters with no query string.
     * Any exception, including a transport failure, becomes an empty string instead of being
     * propagated.
     */
    public String listFilters() {
        try {
            return this.get("list_filters", null);
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Posts the stored auth token to cr_start_session and parses the reply with Session. On an
     * error it returns the server message taken through ApiResponse.parse. On success it stores a
     * new auth token only when one is non-empty, and the session id only when a user object is
     * present, then returns null. A null result therefore means success.
     */
    public String loadSession() throws ApiException {
        String response = this.startSession(UserPrefs.getAuthToken(this.context));
        Session sessionResult = Session.Companion.parse(response);
        if (sessionResult.isError) {
            return ApiResponse.parse(response).message;
        } else {
            if (!TextUtils.isEmpty(sessionResult.getAuthToken())) {
                UserPrefs.setAuthToken(this.context, sessionResult.getAuthToken());
            }
            if (sessionResult.getUser() != null) {
                UserPrefs.setSessionId(this.context, sessionResult.getSessionId());
            }
            return null;
        }
    }

    // 响应中含有 "Invalid session." 错误时抛出异常
    public final void checkSessionError(String response) throws ApiException {
        // Replies that are not JSON objects, whose error field is not an object, or whose error
        // object has no msg all raise JSONException, which is swallowed. Only that exact message
        // string throws.
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("error") && "Invalid session.".equals(json.getJSONObject("error").getString("msg"))) {
                throw new ApiException();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Called by loadSession with the stored auth token; it posts directly and is not wrapped in
     * runInSession.
     */
    public String startSession(String auth) throws ApiException {
        List<NameValue<String, String>> params = this.paramsV2();
        params.add(NameValue.of("auth", auth));
        return this.post("cr_start_session", params);
    }

    /**
     * Removing and adding a favorite use the same endpoint and differ only in method, remove or
     * set, with the series id sent as a decimal string.
     */
    public String removeFavorite(long seriesId) throws ApiException {
        List<NameValue<String, String>> params = this.paramsV2();
        params.add(NameValue.of("series_id", String.valueOf(seriesId)));
        params.add(NameValue.of("method", "remove"));
        return this.runInSession("favorite", params);
    }

    public String addFavorite(long seriesId) throws ApiException {
        List<NameValue<String, String>> params = this.paramsV2();
        params.add(NameValue.of("series_id", String.valueOf(seriesId)));
        params.add(NameValue.of("method", "set"));
        return this.runInSession("favorite", params);
    }

    /**
     * The account is sent as the email field, and hash_id only when it is non-null. On success the
     * prefs are saved with a null username, unlike login, which stores the account. loadSession
     * then runs, but its returned error message is discarded, so a failed session start does not
     * change the returned AuthResult.
     */
    public AuthResult signUp(String account, String password, String hashId) throws ApiException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("email", account));
        params.add(NameValue.of("password", password));
        if (hashId != null) {
            params.add(NameValue.of("hash_id", hashId));
        }
        AuthResult authResult = AuthResult.parse(this.post("cr_signup", params));
        if (!authResult.isError) {
            this.saveUserPrefs(authResult, (String) null);
            this.loadSession();
        }
        return authResult;
    }

    /**
     * Bookmarks are keyed by both chapter and page id; removeBookmark and addBookmark send the
     * same pair and differ only in method.
     */
    public String removeBookmark(long chapterId, long pageId) throws ApiException {
        List<NameValue<String, String>> params = this.paramsV2();
        params.add(NameValue.of("chapter_id", String.valueOf(chapterId)));
        params.add(NameValue.of("page_id", String.valueOf(pageId)));
        params.add(NameValue.of("method", "remove"));
        return this.runInSession("bookmark", params);
    }

    public String addBookmark(long chapterId, long pageId) throws ApiException {
        List<NameValue<String, String>> params = this.paramsV2();
        params.add(NameValue.of("chapter_id", String.valueOf(chapterId)));
        params.add(NameValue.of("page_id", String.valueOf(pageId)));
        params.add(NameValue.of("method", "set"));
        return this.runInSession("bookmark", params);
    }

    /**
     * Same flow as signUp, except the account goes out as the account field and is saved as the
     * username once the login succeeds.
     */
    public AuthResult login(String account, String password, String hashId) throws ApiException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("account", account));
        params.add(NameValue.of("password", password));
        if (hashId != null) {
            params.add(NameValue.of("hash_id", hashId));
        }
        String response = this.post("cr_login", params);
        AuthResult authResult = AuthResult.parse(response);
        if (!authResult.isError) {
            this.saveUserPrefs(authResult, account);
            this.loadSession();
        }
        return authResult;
    }

    /**
     * The session id and auth token come from the caller rather than from UserPrefs. The call
     * posts directly, without the retry wrapper that runInSession uses.
     */
    public String logout(String sessionId, String hashId, String auth) throws ApiException {
        List<NameValue<String, String>> params = this.paramsV2();
        params.add(NameValue.of("croll_manga_sess_id", sessionId));
        params.add(NameValue.of("auth", auth));

        if (hashId != null) {
            params.add(NameValue.of("hash_id", hashId));
        }

        return this.post("cr_logout", params);
    }

    public String trackPageView(long userId, String pageIds, String premium) throws ApiException {
        // No request is made when pageIds is null or empty; equalsIgnoreCase against an empty
        // string matches only the empty string. In that case the method returns null.
        if (pageIds != null && !"".equalsIgnoreCase(pageIds)) {
            List<NameValue<String, String>> params = this.baseParams();
            params.add(NameValue.of("user_id", String.valueOf(userId)));
            params.add(NameValue.of("page_ids", pageIds));
            params.add(NameValue.of("premium", premium));
            return this.post("track_pageview", params);
        } else {
            return null;
        }
    }

    public String logChapterPage(long userId, long seriesId, long chapterId, long pageId) throws ApiException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("user_id", String.valueOf(userId)));
        params.add(NameValue.of("series_id", String.valueOf(seriesId)));
        params.add(NameValue.of("chapter_id", String.valueOf(chapterId)));
        params.add(NameValue.of("page_id", String.valueOf(pageId)));
        return this.post("log_chapterpage", params);
    }

    /**
     * Uses GET, so the fields become a query string and transport failures surface as IOException
     * instead of ApiException.
     */
    public String listChapters(long userId, long seriesId) throws IOException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("series_id", String.valueOf(seriesId)));
        params.add(NameValue.of("user_id", String.valueOf(userId)));
        return this.get("list_chapters", params);
    }

    public String listChaptersForSeries(long seriesId) throws IOException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("series_id", String.valueOf(seriesId)));
        return this.get("list_chapters", params);
    }

    /**
     * Unlike most calls here, this one sends the auth token alongside the base fields rather than
     * a session id.
     */
    public String getChapter(long chapterId, String auth) throws ApiException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("chapter_id", String.valueOf(chapterId)));
        params.add(NameValue.of("auth", auth));
        return this.post("list_chapter", params);
    }

    public String forgotPassword(String email) throws ApiException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("email", email));
        return this.post("cr_forgot_password", params);
    }

    public String contactSupport(String email, String subject, String message) throws ApiException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("email", email));
        params.add(NameValue.of("subject", subject));
        params.add(NameValue.of("message", message));
        return this.post("cr_contact", params);
    }

    public String listSeriesByFilter(String filter) throws ApiException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("content_type", "jp_manga"));
        params.add(NameValue.of("filter", filter));
        return this.post("list_series", params);
    }

    public String authenticate(String auth, String hashId) throws ApiException {
        List<NameValue<String, String>> params = this.baseParams();
        params.add(NameValue.of("auth", auth));
        if (hashId != null) {
            params.add(NameValue.of("hash_id", hashId));
        }
        return this.post("cr_authenticate", params);
    }

    /**
     * Each map entry becomes its own form field after the version 2 base fields. A null or empty
     * map sends only those fields plus the session id that runInSession adds.
     */
    public String updatePushSettings(Map<String, String> settings) throws ApiException {
        List<NameValue<String, String>> params = this.paramsV2();
        if (settings != null) {
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                params.add(NameValue.of(entry.getKey(), entry.getValue()));
            }
        }
        return this.runInSession("push_settings", params);
    }

    /**
     * The push flags are stored as the strings "true" or "false" under push_series and
     * push_chapter, not as booleans.
     */
    public final void saveUserPrefs(AuthResult authResult, String username) {
        UserPrefs.setAuthToken(this.context, authResult.authToken);
        UserPrefs.setUserId(this.context, authResult.userId);
        UserPrefs.setPremium(this.context, authResult.premium);
        UserPrefs.setUsername(this.context, username);
        UserPrefs.putString(this.context, "push_series", Boolean.toString(authResult.seriesPush));
        UserPrefs.putString(this.context, "push_chapter", Boolean.toString(authResult.chapterPush));
    }

    // 通过POST方式提交数据至服务器
    public final String post(String path, List<NameValue<String, String>> params) throws ApiException {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for (NameValue<String, String> nv : params) { // 表单数据
            bodyBuilder.add(nv.key, nv.value);
        }

        FormBody formBody = bodyBuilder.build();
        Request.Builder builder = new Request.Builder();
        builder.url(this.getBaseUrl() + path);
        builder.post(formBody); // 通过POST方式进行操作
        Request request = builder.build();
        try {
            Response response = this.httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                if (response.body() != null) {
                    // The body can only be read once, which is why it is read here and not again
                    // for the error message.
                    this.checkSessionError(response.body().string());
                }
                throw new IOException("Unexpected error " + response);
            } else if (response.body() != null) {
                return response.body().string();
            } else {
                throw new IOException("Unexpected error " + response);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Builds the query by putting "?" before the first pair and "&" before each later one. For
     * example, [("a","1"),("b","2")] gives base + path + "?a=1&b=2". Keys and values are appended
     * as given, and a null list adds no query at all.
     */
    public final String get(String path, List<NameValue<String, String>> paramList) throws IOException {
        String url = this.getBaseUrl() + path;
        if (paramList != null) {
            for (int i = 0; i < paramList.size(); ++i) {
                if (i == 0) {
                    url = url + "?";
                } else {
                    url = url + "&";
                }
                NameValue<String, String> param = paramList.get(i);
                url = url + param.key + "=" + param.value;
            }
        }
        return this.get(url);
    }

    /**
     * Executes synchronously and returns the body whatever the HTTP status is. Only a transport
     * failure or a missing body throws IOException.
     */
    public final String get(String urlPath) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(urlPath);
        Request request = requestBuilder.build();
        Response response = this.httpClient.newCall(request).execute();
        if (response.body() != null) {
            return response.body().string();
        }
        throw new IOException("Unexpected error " + response);
    }

    // 附加会话ID后提交，并检查会话是否失效
    public final String runInSession(final String path, final List<NameValue<String, String>> params) throws ApiException {
        return this.runApiRequest(new ApiClient.RequestAction() {
            @Override
            public String run() throws ApiException {
                // The list is captured by reference, so each call of run appends one more
                // session-id field to it. The id is read from UserPrefs at run time, not when the
                // action is created.
                params.add(NameValue.of("croll_manga_sess_id", UserPrefs.getSessionId(ApiClient.this.context)));
                String response = ApiClient.this.post(path, params);
                ApiClient.this.checkSessionError(response);
                return response;
            }
        });
    }

    public final String runApiRequest(ApiClient.RequestAction requestAction) throws ApiException {
        // A new SessionRenewer bound to this client is created for every request.
        return RetryHelper.runWithRetry(new SessionRenewer(this), requestAction);
    }

    /**
     * One unit of work handed to RetryHelper; an implementation performs a request and reports
     * failure by throwing ApiException.
     */
    public interface RequestAction {
        String run() throws ApiException;
    }
}
