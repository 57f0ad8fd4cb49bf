/*
 * Wraps the app's HTTP API. Each public method builds a list of form parameters, starting with the
 * shared device and API fields from generateStandardValuePairs, then adds its own fields. It hands
 * the list and an endpoint name to doGet or doPost. doGet turns the list into a query string on
 * the server URL and reads the reply line by line, while doPost sends it as a UTF-8 form body
 * through a new HttpClient. Both return the raw response body as a String and leave parsing to
 * callers. The server URL comes from the Environment captured in the constructor.
 */
package com.obvovan.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.obvovan.util.environment.Environment;
import com.obvovan.util.environment.EnvironmentManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Network {
  /**
   * Sent as device_type by every request built from generateStandardValuePairs.
   */
  private static final String DEVICE_TYPE = "com.elbenia.manga.android";
  /**
   * Endpoint names below are appended directly to the server URL by doGet and doPost, with no
   * separator added in between.
   */
  private static final String API_METHOD_LOGIN = "cr_login";
  private static final String API_METHOD_LOGOUT = "cr_logout";
  private static final String API_METHOD_CONTACT_US = "cr_contact";
  private static final String API_METHOD_FORGOT_PASS = "cr_forgot_password";
  private static final String API_METHOD_SIGN_UP = "cr_signup";
  private static final String API_METHOD_LIST_FILTERS = "list_filters";
  private static final String API_METHOD_LIST_CHAPTER = "list_chapter";
  private static final String API_METHOD_LIST_SERIES = "list_series";
  /**
   * Used by both getSeriesDetail overloads; it is a different endpoint from
   * API_METHOD_LIST_CHAPTER, which getSpecifiedChapter uses.
   */
  private static final String API_METHOD_SERIES_DETAIL = "list_chapters";
  private static final String API_METHOD_REG_GCM = "android_register_gcm_token";
  private static final String API_METHOD_PUSH_SETTINGS = "push_settings";
  private static final String API_METHOD_TRACK_PAGE_VIEW = "track_pageview";
  private static final String API_METHOD_SET_CHAPTER_PROGRESS = "log_chapterpage";
  private static final String API_METHOD_BOOKMARK = "bookmark";
  private static final String API_METHOD_FAVORITE = "favorite";
  private static final String API_METHOD_AUTH = "cr_authenticate";
  /**
   * Fixed at construction; getServerUrl reads the URL from here on every request.
   */
  private final Environment environment;
  private final EnvironmentManager environmentManager;
  /**
   * Overwritten in the constructor, so the empty initial value is only seen during field
   * initialisation.
   */
  private String deviceId = "";
  /**
   * Sent as access_token alongside the device fields on every request built from the standard
   * parameters.
   */
  private static final String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";

  public Network(Context context, EnvironmentManager environmentManager) {
    // ANDROID_ID is read once per instance and reused as device_id for all later calls.
    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    this.environmentManager = environmentManager;
    // The environment is fetched once here, not per request, so every call keeps the URL chosen at
    // construction.
    environment = environmentManager.getEnvironment();
  }

  /**
   * Returns true as soon as any network reports CONNECTED. It returns false when the system
   * service, the info array, or every entry is not connected.
   */
  public static boolean isNetworkAvailable(Context context) {
    ConnectivityManager connectivityManager
            = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
      if (info != null) {
        for (NetworkInfo anInfo : info) {
          if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Builds a fresh list on each call, so callers can append endpoint-specific pairs without
   * affecting other requests. In doGet these four pairs come first in the query string.
   */
  private List<NameValuePair> generateStandardValuePairs() {
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    nameValuePairs.add(new BasicNameValuePair("device_type", DEVICE_TYPE));
    nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
    nameValuePairs.add(new BasicNameValuePair("access_token", ACCESS_TOKEN));
    nameValuePairs.add(new BasicNameValuePair("api_ver", "1.0"));
    return nameValuePairs;
  }

  public EnvironmentManager getEnvironmentManager() {
    return environmentManager;
  }

  /**
   * Lists series restricted to content_type jp_manga, using the same endpoint as the filtered
   * overload below.
   */
  public String getSeries() throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("content_type", "jp_manga"));
    return doGet(API_METHOD_LIST_SERIES, nameValuePairs);
  }

  public String getSeries(String filterSlug) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("content_type", "jp_manga"));
    // The filter slug is added after content_type; a null slug still produces a filter pair.
    nameValuePairs.add(new BasicNameValuePair("filter", filterSlug));
    return doGet(API_METHOD_LIST_SERIES, nameValuePairs);
  }

  /*
   * Send email with request to reset the account password
   */
  public String forgotPassword(String email) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("email", email));
    return doPost(API_METHOD_FORGOT_PASS, nameValuePairs);
  }

  /*
   * Detail of a Series for a user
   */
  public String getSeriesDetail(long userid, long seriesid) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("series_id", String.valueOf(seriesid)));
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    return doGet(API_METHOD_SERIES_DETAIL, nameValuePairs);
  }

  /*
   * Detail of a Series
   */
  public String getSeriesDetail(long seriesid) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("series_id", String.valueOf(seriesid)));
    return doGet(API_METHOD_SERIES_DETAIL, nameValuePairs);
  }

  /*
   * Get Favorite for a user
   */
  public String getFavorites(long userid) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("content_type", "jp_manga"));
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    nameValuePairs.add(new BasicNameValuePair("method", "get"));
    return doGet(API_METHOD_FAVORITE, nameValuePairs);
  }

  /*
   * Set Favorite for a user
   */
  public String setFavorites(long userid, long seriesid) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    nameValuePairs.add(new BasicNameValuePair("series_id", String.valueOf(seriesid)));
    nameValuePairs.add(new BasicNameValuePair("method", "set"));
    return doPost(API_METHOD_FAVORITE, nameValuePairs);
  }

  /*
   * Remove Favorite for a user
   */
  public String removeFavorites(long userid, long seriesid) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    nameValuePairs.add(new BasicNameValuePair("series_id", String.valueOf(seriesid)));
    nameValuePairs.add(new BasicNameValuePair("method", "remove"));
    return doPost(API_METHOD_FAVORITE, nameValuePairs);
  }

  /*
   * Get bookmarks for a user
   */
  public String getBookmarks(long userid) throws Exception {
    // Same method-parameter pattern as favorites: get uses doGet, while set and remove use doPost
    // with chapter and page ids.
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    nameValuePairs.add(new BasicNameValuePair("method", "get"));
    return doGet(API_METHOD_BOOKMARK, nameValuePairs);

  }

  /*
   * Set Bookmarks for a user
   */
  public String setBookmarks(long userid, long chaptid, long pageid) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    nameValuePairs.add(new BasicNameValuePair("chapter_id", String.valueOf(chaptid)));
    nameValuePairs.add(new BasicNameValuePair("page_id", String.valueOf(pageid)));
    nameValuePairs.add(new BasicNameValuePair("method", "set"));
    return doPost(API_METHOD_BOOKMARK, nameValuePairs);

  }

  /*
   * Remove Bookmark for a user
   */
  public String removeBookmarks(long userid, long chaptid, long pageid) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    nameValuePairs.add(new BasicNameValuePair("chapter_id", String.valueOf(chaptid)));
    nameValuePairs.add(new BasicNameValuePair("page_id", String.valueOf(pageid)));
    nameValuePairs.add(new BasicNameValuePair("method", "remove"));
    return doPost(API_METHOD_BOOKMARK, nameValuePairs);

  }

  /**
   * Passes null pairs, so the request is the bare endpoint URL with no query string and none of
   * the standard parameters. Any failure is caught, and the empty string is returned instead.
   */
  public String listFilters() {
    String details = "";
    try {
      details = doGet(API_METHOD_LIST_FILTERS, null);
    } catch (Exception e) {
    }
    return details;
  }


  /*
   * Track pageviews for a user
   */
  public String pageViewTrack(long userid, String pageids, String premium) throws Exception {
    // An empty or null id list makes no request and returns null, so callers must handle a null
    // result as well as a response body.
    if (pageids == null || "".equalsIgnoreCase(pageids)) return null;

    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    nameValuePairs.add(new BasicNameValuePair("page_ids", pageids));
    // The premium value is forwarded exactly as the caller supplies it.
    nameValuePairs.add(new BasicNameValuePair("premium", premium));


    return doPost(API_METHOD_TRACK_PAGE_VIEW, nameValuePairs);
  }

  /**
   * Records the reader's position as four ids (user, series, chapter, page) through a POST to the
   * chapter-page log endpoint.
   */
  public String setChapterProgress(long userid, long seriesid, long chapterid, long pageid) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    nameValuePairs.add(new BasicNameValuePair("series_id", String.valueOf(seriesid)));
    nameValuePairs.add(new BasicNameValuePair("chapter_id", String.valueOf(chapterid)));
    nameValuePairs.add(new BasicNameValuePair("page_id", String.valueOf(pageid)));
    return doPost(API_METHOD_SET_CHAPTER_PROGRESS, nameValuePairs);

  }

  public String setSettings(long userid, Map<String, String> settingsmap) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userid)));
    // Each map entry becomes its own top-level form field after user_id. A null map sends only the
    // standard fields and user_id. A key that repeats a standard name, such as device_id, is sent
    // twice.
    if (settingsmap != null)
      for (Map.Entry<String, String> kvPair : settingsmap.entrySet())
        nameValuePairs.add(new BasicNameValuePair(kvPair.getKey(), kvPair.getValue()));

    return doPost(API_METHOD_PUSH_SETTINGS, nameValuePairs);
  }

  /*
   * doing login post
   */
  public String login(String username, String password, String gcmHash) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("account", username));
    nameValuePairs.add(new BasicNameValuePair("password", password));
    // hash_id is optional here and in signUp, authenticate, registerGcmToken and logOut; it is
    // added only when non-null.
    if (gcmHash != null) {
      nameValuePairs.add(new BasicNameValuePair("hash_id", gcmHash));
    }
    return doPost(API_METHOD_LOGIN, nameValuePairs);
  }

  public String contactUs(String email, String subject, String message) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("email", email));
    nameValuePairs.add(new BasicNameValuePair("subject", subject));
    nameValuePairs.add(new BasicNameValuePair("message", message));
    return doPost(API_METHOD_CONTACT_US, nameValuePairs);
  }

  // Signup
  public String signUp(String email, String password, String gcmHash) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("email", email));
    nameValuePairs.add(new BasicNameValuePair("password", password));
    if (gcmHash != null) {
      nameValuePairs.add(new BasicNameValuePair("hash_id", gcmHash));
    }
    return doPost(API_METHOD_SIGN_UP, nameValuePairs);
  }

  /*
   * doing auth post
   */
  public String authenticate(String auth, String gcmHash) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("auth", auth));
    if (gcmHash != null) {
      nameValuePairs.add(new BasicNameValuePair("hash_id", gcmHash));
    }
    return doPost(API_METHOD_AUTH, nameValuePairs);
  }

  // register GCM
  public String registerGcmToken(String token, int userid, String gcmHash) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs
            .add(new BasicNameValuePair("android_sdk_version", Integer.toString(Build.VERSION.SDK_INT)));
    nameValuePairs.add(new BasicNameValuePair("registration_id", token));
    nameValuePairs.add(new BasicNameValuePair("user_id", Integer.toString(userid)));
    if (gcmHash != null) {
      nameValuePairs.add(new BasicNameValuePair("hash_id", gcmHash));
    }
    return doPost(API_METHOD_REG_GCM, nameValuePairs);
  }

  public String getSpecifiedChapter(long chapterId, String auth) throws Exception {
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    nameValuePairs.add(new BasicNameValuePair("chapter_id", String.valueOf(chapterId)));
    // The auth value is placed in the query string, URL-encoded like every other value by doGet.
    nameValuePairs.add(new BasicNameValuePair("auth", auth));

    return doGet(API_METHOD_LIST_CHAPTER, nameValuePairs);
  }

  // log out
  public String logOut(String gcmHash) throws Exception {
    // Sends only the standard fields plus the optional hash_id; no user id is included.
    List<NameValuePair> nameValuePairs = generateStandardValuePairs();
    if (gcmHash != null) {
      nameValuePairs.add(new BasicNameValuePair("hash_id", gcmHash));
    }
    return doPost(API_METHOD_LOGOUT, nameValuePairs);
  }

  // Handle GET requests
  private String doGet(String method, List<NameValuePair> nameValuePairs) throws Exception {
    String urlstr = getServerUrl();
    urlstr += method;
    if (nameValuePairs != null) {
      for (int i = 0; i < nameValuePairs.size(); i++) {
        if (i == 0)
          urlstr += "?";
        else
          urlstr += "&";
        NameValuePair pair = nameValuePairs.get(i);
        // Only values are URL-encoded, not names. String.valueOf turns a null value into the text
        // "null" before encoding.
        urlstr += pair.getName() + "=" + URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8");
      }
    }
    return doGet(urlstr);
  }

  // Handle GET requests
  private String doGet(String urlstr) throws Exception {
    String hasil = "";
    URL url = new URL(urlstr);
    URLConnection con = url.openConnection();
    // InputStreamReader without a charset decodes the body with the platform default encoding.
    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
    String inputLine;
    try {
      while ((inputLine = in.readLine()) != null) {
        // readLine strips line terminators, so a multi-line body comes back joined without
        // newlines.
        hasil += inputLine;
      }
    } finally {
      // Closes the reader even if a read fails, but only after getInputStream has already
      // succeeded.
      in.close();
    }
    return hasil;
  }

  // POST
  private String doPost(String apimethod, List<NameValuePair> nameValuePairs) throws IOException {
    String url = getServerUrl();
    url += apimethod;

    HttpPost httpPost = new HttpPost(url);
    String content = "";
    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    HttpClient httpClient = new DefaultHttpClient();
    HttpResponse response = httpClient.execute(httpPost);
    HttpEntity entity = response.getEntity();
    // The whole response entity is read into a String and returned as is, whatever the HTTP
    // status.
    content = EntityUtils.toString(entity);
    return content;
  }

  /**
   * Returns the base URL that endpoint names are appended to.
   */
  private String getServerUrl() {
    return environment.url();
  }
}
