/*
 * Holds process-wide state for a manga reader: the API client, the loaded series, favorites,
 * bookmarks and filters, and the current series, chapter and pages, all in public fields that
 * screens read and the load methods fill. Every load method swallows failures and leaves its field
 * unchanged, so callers test for null to learn whether data arrived. Session state lives in one
 * AuthResult; isLoggedIn, isPremium and the favorites and bookmarks loaders all read its isError
 * flag. The nested BackgroundTask subclasses run the blocking calls in call() and then report
 * through an onResult overload that a subclass must supply.
 */
package com.obvovan.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.api.AuthResult;
import app.api.Chapter;
import app.api.ChapterPage;
import app.api.FilterItem;
import app.api.ReaderPage;
import app.api.SeriesSummary;
import app.net.tls.ImageDownloader;
import app.net.tls.RequestBuilderTlsKt;
import app.session.ApiException;
import app.async.BackgroundTask;
import app.environment.EnvironmentPrefs;
import app.base.UserPrefs;
import app.terms.TermsStore;
import app.manga.view.PageImageDecoder;

import com.elbenia.obvovan.R;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MangaApplication extends Application {

	/**
	 * Set only in onCreate, so getInstance returns null for anything that runs before the
	 * framework creates the application.
	 */
	public static MangaApplication instance;
	public ApiClient api;

	public TermsStore termsStore;
	public ArrayList<FilterItem> filters;
	public AuthResult session;
	/**
	 * featuredSeries holds the same objects as seriesList, not copies, because loadSeriesList
	 * fills it from the freshly loaded list.
	 */
	public ArrayList<SeriesSummary> seriesList, favorites, featuredSeries;
	public ArrayList<ChapterPage> pages;
	public ArrayList<Chapter> chapters;
	public ArrayList<ReaderPage> bookmarks;
	public SeriesSummary currentSeries;
	public Chapter currentChapter;

	public Typeface boldFont, semiboldFont, introFont;
	
	public ImageLoader imageLoader, decodingImageLoader;

	/**
	 * Runs resetSession so session is non-null from construction, before onCreate; isLoggedIn and
	 * the other session readers dereference it without a null check.
	 */
	public MangaApplication() {
		resetSession();
	}

	public static MangaApplication getInstance() {
		return instance;
	}

	/**
	 * The fragment must be attached to an activity, or getActivity() yields null and the cast line
	 * throws.
	 */
	public static MangaApplication from(androidx.fragment.app.Fragment fragment) {
		return (MangaApplication) fragment.getActivity().getApplication();
	}

	public static MangaApplication from(Context context) {
		return (MangaApplication) context.getApplicationContext();
	}

	/**
	 * Skipped while logged out; any failure leaves favorites unchanged, which callers read as
	 * not loaded when it stays null.
	 */
	public void loadFavorites() {
		if (!session.isError)
			try {
				setFavorites(SeriesSummary.listFromJson(api.fetchFavorites()));
			} catch (Exception e) {
			}
	}

	public void loadFilters() {
		try {
			filters = FilterItem.parseList(api.listFilters());
		} catch (Exception e) {
		}
	}

	/**
	 * Fetches and parses the full series list, stores it, then rebuilds featuredSeries from the
	 * entries flagged isFeatured. If fetching or parsing throws, neither field changes; if the
	 * filter loop fails partway, seriesList is already replaced.
	 */
	public void loadSeriesList() {

		try {

			ArrayList<SeriesSummary> loaded = SeriesSummary.listFromJson(api.listSeries());

			setSeriesList(loaded);
			// A new list each call, so featured entries from an earlier load are never kept.
			featuredSeries = new ArrayList<>();
			for (SeriesSummary series : loaded)
				if (series.isFeatured)
					featuredSeries.add(series);

		} catch (Exception e) {
		}

	}

	/**
	 * Replaces the session with an AuthResult built from constants only, so no earlier user's
	 * token or id survives it.
	 */
	public void resetSession() {
		session = new AuthResult(true, "app constructor", "", 0, "", true, true);
	}

	public void setFavorites(ArrayList<SeriesSummary> list) {
		favorites = list;
	}

	public void setSeriesList(ArrayList<SeriesSummary> list) {
		seriesList = list;
	}

	/**
	 * Linear scan that returns the first entry whose seriesId matches, or null when the list is
	 * not loaded or has no match.
	 */
	public SeriesSummary findSeries(long id) {

		if (seriesList == null)
			return null;

		for (SeriesSummary series : seriesList) {
			if (series.seriesId == id)
				return series;
		}

		return null;
	}

	public ArrayList<ChapterPage> getPages() {
		return pages;
	}

	public ArrayList<Chapter> getChapters() {
		return chapters;
	}

	public SeriesSummary getCurrentSeries() {
		return currentSeries;
	}

	public EnvironmentPrefs getEnvironmentPrefs() {
		return getApi().getEnvironmentPrefs();
	}

	public ArrayList<SeriesSummary> getFavorites() {
		return favorites;
	}

	public ArrayList<SeriesSummary> getFeaturedSeries() {
		return featuredSeries;
	}

	public ArrayList<FilterItem> getFilters() {
		return filters;
	}

	/**
	 * Each font is read from assets on first use and cached in its field, so later calls reuse the
	 * same Typeface.
	 */
	public Typeface getBoldFont() {

		if (boldFont == null)
			boldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Bold.otf");

		return boldFont;

	}

	public Typeface getSemiboldFont() {

		if (semiboldFont == null)
			semiboldFont = Typeface.createFromAsset(getAssets(), "fonts/ProximaNova-Semibold.otf");

		return semiboldFont;

	}

	public Typeface getIntroFont() {

		if (introFont == null)
			introFont = Typeface.createFromAsset(getAssets(), "fonts/Intro.otf");

		return introFont;

	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Published first, so anything onCreate triggers can already reach the application through
		// getInstance.
		instance = this;

		SharedPreferences environmentStore = getSharedPreferences("environment", Context.MODE_PRIVATE);
		EnvironmentPrefs prefs = new EnvironmentPrefs(environmentStore);

		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		RequestBuilderTlsKt.withTlsSocketFactory(httpClient);
		// The client is configured by withTlsSocketFactory before it is built, so the settings apply to
		// every API call.
		api = new ApiClient(this, prefs, httpClient.build());


		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).imageDownloader(new ImageDownloader(this)).build();
		// The empty anonymous subclass yields an independent instance instead of the library's
		// shared singleton, so the two loaders can be initialised with different configurations.
		imageLoader = new ImageLoader() {
		};
		imageLoader.init(config);

		// Same downloader as the plain loader, but images pass through PageImageDecoder; reader
		// pages use this loader via getDecodingImageLoader.
		ImageLoaderConfiguration decodingConfig = new ImageLoaderConfiguration.Builder(this).imageDecoder(new PageImageDecoder()).imageDownloader(new ImageDownloader(this)).build();
		decodingImageLoader = new ImageLoader() {
		};
		decodingImageLoader.init(decodingConfig);

		SharedPreferences termsStorePrefs = getSharedPreferences("termsAcceptedStore", MODE_PRIVATE);
		termsStore = TermsStore.Companion.create(termsStorePrefs);
	}

	public DisplayImageOptions getCoverOptions() {

		// A new options object each call. RGB_565 stores 2 bytes per pixel against 4 for
		// ARGB_8888, so a 600x900 cover takes 1,080,000 bytes instead of 2,160,000.
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.placeholder_mangacover).showImageForEmptyUri(R.drawable.placeholder_mangacover).showImageOnFail(R.drawable.placeholder_mangacover).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
	}

	public DisplayImageOptions getDefaultOptions() {

		// Identical to getCoverOptions except for the placeholder drawable shown while loading,
		// for an empty URI and on failure.
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.placeholder).showImageForEmptyUri(R.drawable.placeholder).showImageOnFail(R.drawable.placeholder).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
	}

	public ImageLoader getDecodingImageLoader() {
		return decodingImageLoader;
	}

	public ApiClient getApi() {
		return api;
	}

	public ArrayList<SeriesSummary> getSeriesList() {
		return seriesList;
	}

	public TermsStore getTermsStore() {
		return termsStore;
	}

	/** The one analytics tracker of the process, used by com.obvovan.track.GoogleAnalytics. */
	public final Tracker tracker = new Tracker();

	public Tracker getTracker() {
		return tracker;
	}

	public String getPremium() {
		return UserPrefs.getPremium(this);
	}

	/* ---- Session mgmt ---- */

	public long getSessionUserId() {
		return session.userId;
	}

	public boolean isLoggedIn() {
		return !session.isError;
	}

	/**
	 * A logged-out user is never premium, whatever the session's premium flag holds.
	 */
	public boolean isPremium() {

		if (session.isError)
			return false;

		return session.isPremium;
	}

	public ArrayList<ReaderPage> getBookmarks() {
		return bookmarks;
	}

	public Chapter getCurrentChapter() {
		return currentChapter;
	}

	/**
	 * Returns false when the list is null (not loaded) or already holds an equal series, so
	 * duplicates are never added.
	 */
	public boolean addSeriesToList(ArrayList<SeriesSummary> list, SeriesSummary series) {

		if (list == null)
			return false;
		if (list.contains(series))
			return false;

		return list.add(series);
	}

	// Resolves a JSON array of series ids against the loaded series list.
	public ArrayList<SeriesSummary> parseSeriesIds(String response) {

		ArrayList<SeriesSummary> deviceSeries = new ArrayList<>();

		try {
			JSONArray json = new JSONArray(response);
			for (int i = 0; i < json.length(); i++) {
				SeriesSummary series = findSeries(Long.parseLong((String) json.get(i)));
				if (series != null)
					deviceSeries.add(series);
			}

		} catch (JSONException e) {
			return null;
		}

		return deviceSeries;
	}

	public void deleteBookmark(ReaderPage bookmark) {
		// Only flags the entry; the list keeps it until removeInactiveBookmarks, and findBookmark
		// skips it meanwhile.
		bookmark.active = false;
	}

	public boolean removeSeriesFromList(ArrayList<SeriesSummary> list, SeriesSummary series) {

		if (list == null)
			return false;
		return list.remove(series);
	}

	public boolean addFavoriteSeries(SeriesSummary series) {
		return addSeriesToList(favorites, series);
	}

	public boolean removeFavoriteSeries(SeriesSummary series) {
		return removeSeriesFromList(favorites, series);
	}

	public boolean isFavorite(SeriesSummary series) {
		return favorites != null && favorites.contains(series);
	}

	/**
	 * Matching uses equals, so the entry reactivated is the one already in the list, not the
	 * object passed in. Returns false for a null list or an equal entry that is already active.
	 */
	public boolean addBookmarkToList(ArrayList<ReaderPage> list, ReaderPage bookmark) {

		if (list == null)
			return false;
		if (list.contains(bookmark)) {
			int index = list.indexOf(bookmark);
			if (list.get(index).active) {
				return false;
			} else {

				// Reactivate an entry that was marked inactive.
				list.get(index).active = true;
				return true;
			}
		}

		return list.add(bookmark);
	}

	public boolean saveBookmark(ReaderPage bookmark) {
		return addBookmarkToList(bookmarks, bookmark);
	}

	public ReaderPage findBookmark(long id) {

		if (bookmarks == null)
			return null;

		for (ReaderPage bookmark : bookmarks) {
			// Inactive entries stay in the list until removeInactiveBookmarks() but are never
			// returned here.
			if (bookmark.pageId == id && bookmark.active)
				return bookmark;
		}

		return null;
	}

	public void removeInactiveBookmarks() {

		if (bookmarks == null)
			return;

		// Removing through the iterator avoids the ConcurrentModificationException that
		// list.remove would raise during the loop.
		Iterator<ReaderPage> iter = bookmarks.iterator();
		while (iter.hasNext()) {

			ReaderPage nextBookmark = iter.next();
			if (!nextBookmark.active)
				iter.remove();

		}

	}

	/* ---- Series Management ---- */

	public void setCurrentSeries(SeriesSummary series, ArrayList<Chapter> chapters) {
		currentSeries = series;
		this.chapters = chapters;
	}

	/**
	 * Logged-in users get the variant that also sends their user id. On any failure the current
	 * series and chapters are left as they were.
	 */
	public void loadChapterList(SeriesSummary series) {

		try {

			String json;
			if (isLoggedIn())
				json = api.listChapters(getSessionUserId(), series.seriesId);
			else
				json = api.listChaptersForSeries(series.seriesId);
			ArrayList<Chapter> chapters = Chapter.parseList(json);

			setCurrentSeries(series, chapters);

		} catch (Exception e) {
		}

	}

	public ArrayList<SeriesSummary> fetchSeriesByFilter(String filter) {
		try {
			String json = api.listSeriesByFilter(filter);
			return parseSeriesIds(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Compares the chapter number, not its id, against the argument; findChapterById below matches
	 * the id.
	 */
	public Chapter findChapterByNumber(long id) {

		if (chapters == null)
			return null;

		for (Chapter chapter : chapters) {
			if (chapter.getNumber() == id)
				return chapter;
		}

		return null;
	}

	public Chapter findChapterById(long id) {

		if (chapters == null)
			return null;

		for (Chapter chapter : chapters) {
			if (chapter.getChapterId() == id)
				return chapter;
		}

		return null;
	}

	/* ---- Chapter Management ---- */

	public void setCurrentChapter(Chapter chapter, ArrayList<ChapterPage> pages) {
		currentChapter = chapter;
		this.pages = pages;
	}

	public void loadChapter(Chapter chapter) {

		try {
			String authToken = UserPrefs.getAuthToken(this);
			String json = api.getChapter(chapter.getChapterId(), authToken);
			ArrayList<ChapterPage> pages = ChapterPage.parseChapter(json);

			setCurrentChapter(chapter, pages);

		} catch (Exception e) {
		}

	}
	
	/**
	 * Updates every chapter with the given id, not just the first; does nothing when chapters are
	 * not loaded.
	 */
	public void setCurrentPage(long chapterId, int page) {

		if (this.chapters == null)
			return;

		for (Chapter chapter : this.chapters) {

			if (chapter.getChapterId() == chapterId) {
				chapter.setCurrentPage(page);
			}
		}

	}

	public void setTotalPages(long chapterId, int total) {

		if (this.chapters == null)
			return;

		for (Chapter chapter : this.chapters) {

			if (chapter.getChapterId() == chapterId) {
				chapter.setTotalPages(total);
			}
		}

	}

	/* ---- Login Mgmt ---- */

	public String registerUser(String email, String password) throws ApiException {

		// The session is replaced by the sign-up result even on failure; the method returns the
		// server message on error and null on success.
		session = api.signUp(email, password, UserPrefs.getGcmHash(this));
		if (session.isError)
			return session.message;

		return null;
	}

	/**
	 * Returns null on success, "auth error" when logged out, the server message when it rejects
	 * the update, or "error" on any exception. Local prefs are written only after the server
	 * accepts, so a rejected update leaves them unchanged.
	 */
	public String updateSettings(Map<String, String> items) {

		if (this.session.isError)
			return "auth error";

		try {

			ApiResponse updated = ApiResponse.parse(api.updatePushSettings(items));
			if (updated.isError)
				return updated.message;

			Iterator<String> iter = items.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				UserPrefs.putString(this, key, items.get(key));
			}

		} catch (Exception e) {
			return "error";
		}

		return null;
	}

	public void refreshSession() throws ApiException {

		// Refreshes only when a stored auth token exists; otherwise the session is left untouched.
		if (!"".equalsIgnoreCase(UserPrefs.getAuthToken(this))) {

			session = AuthResult.parse(api.authenticate(UserPrefs.getAuthToken(this), UserPrefs.getGcmHash(this)));

			// On success the returned token, user id, premium flag and push flags are saved, the
			// flags as "true" or "false" strings.
			if (!session.isError) {
				UserPrefs.setAuthToken(this, session.authToken);
				UserPrefs.setUserId(this, session.userId);
				UserPrefs.setPremium(this, session.premium);
				UserPrefs.putString(this, "push_series", Boolean.toString(session.seriesPush));
				UserPrefs.putString(this, "push_chapter", Boolean.toString(session.chapterPush));

			}

		}

	}

	public void loadBookmarks() {
		if (!session.isError)
			try {
				setBookmarks(ReaderPage.parseList(api.fetchBookmarks()));
			} catch (Exception e) {
			}
	}

	public String signIn(String email, String password) throws ApiException {

		session = api.login(email, password, UserPrefs.getGcmHash(this));
		if (session.isError)
			return session.message;

		return null;

	}

	public String forgotPassword(String email) throws ApiException {
		ApiResponse response = ApiResponse.parse(api.forgotPassword(email));
		if (response.isError)
			return response.message;
		return null;
	}

	public String logout() throws ApiException {

		// The server's reply is parsed but not checked. If this call throws, nothing below runs
		// and the local session and lists stay as they were.
		ApiResponse.parse(api.logout(UserPrefs.getSessionId(this), UserPrefs.getGcmHash(this), UserPrefs.getAuthToken(this)));
		resetSession();
		// Nulling the lists makes the next login's task fetch them again; seriesList and filters
		// are kept.
		favorites = null;
		bookmarks = null;

		UserPrefs.setAuthToken(this, "");
		UserPrefs.setSessionId(this, "");

		return null;
	}

	public void setBookmarks(ArrayList<ReaderPage> bookmarks) {
		this.bookmarks = bookmarks;
	}

	public static class SeriesLoadTask extends BackgroundTask<Void> {

		public MangaApplication app;
		public ArrayList<SeriesSummary> result;
		public String filter;

		public SeriesLoadTask(Context from, String filter) {
			app = MangaApplication.from(from);
			this.filter = filter;
		}

		@Override
		public Void call() {
			result = app.fetchSeriesByFilter(filter);
			return null;
		}

		@Override
		public void onResult(Void v) {
			super.onResult(v);
			onResult(result);
		}

		// Result callback for subclasses; the base version throws.
		public void onResult(ArrayList<SeriesSummary> series) {
			throw null;
		}

	}

	public static class SeriesStateTask extends BackgroundTask<Void> {

		public MangaApplication app;
		public SeriesSummary series;
		public boolean sameSeries, force;

		public SeriesStateTask(Context from, SeriesSummary series, boolean force) {
			app = MangaApplication.from(from);
			this.series = series;
			// Decided once at construction by equals against the current series, so series must
			// not be null.
			sameSeries = series.equals(app.getCurrentSeries());
			this.force = force;
		}

		@Override
		public Void call() {

			// Skips the fetch when the series is already current, unless forced; loaded is then
			// true as long as the earlier chapters are still held.
			if (!sameSeries || force) {
				app.loadChapterList(series);
			}

			return null;
		}

		@Override
		public void onResult(Void v) {
			super.onResult(v);
			boolean loaded = (app.getCurrentSeries() != null && app.getChapters() != null);
			onResult(loaded);
		}

		@Override
		public void onPreExecute() {
			// Clearing first (onPreExecute runs before call()) makes a failed reload visible as null, rather than
			// leaving stale chapters.
			if (!sameSeries || force)
				app.setCurrentSeries(null, null);
		}

		// Result callback for subclasses; the base version throws.
		public void onResult(boolean loaded) {
			throw null;
		}

	}

	public static class ChapterLoadTask extends BackgroundTask<Void> {

		public MangaApplication app;
		public Chapter chapter;

		public ChapterLoadTask(Context from, Chapter chapter) {
			app = MangaApplication.from(from);
			this.chapter = chapter;
		}

		@Override
		public Void call() {

			app.loadChapter(chapter);
			return null;
		}

		@Override
		public void onResult(Void v) {
			super.onResult(v);
			boolean loaded = (app.getCurrentChapter() != null && app.getPages() != null);
			onResult(loaded);
		}

		@Override
		public void onPreExecute() {
			// Always cleared, so a failed load reports false rather than the previous chapter's
			// pages.
			app.setCurrentChapter(null, null);
		}

		// Result callback for subclasses; the base version throws.
		public void onResult(boolean loaded) {
			throw null;
		}

	}

	public static class RegisterTask extends BackgroundTask<Void> {

		public MangaApplication app;
		public String email, password, error;

		public RegisterTask(Context from, String email, String password) {
			app = MangaApplication.from(from);
			this.email = email;
			this.password = password;
		}

		@Override
		public Void call() throws ApiException {

			// Loading continues even when registration fails, so the series list and filters may
			// still be fetched for a logged-out user.
			error = app.registerUser(email, password);
			// Lists already loaded are kept; only null ones are fetched, and favorites and
			// bookmarks only when logged in.
			if (app.getSeriesList() == null)
				app.loadSeriesList();
			if (app.isLoggedIn()) {
				if (app.favorites == null)
					app.loadFavorites();
				if (app.getBookmarks() == null)
					app.loadBookmarks();
			}
			if (app.getFilters() == null)
				app.loadFilters();

			return null;
		}

		@Override
		public void onResult(Void v) {
			super.onResult(v);
			// Success is taken from the session state, not from error, so the message is passed
			// along either way.
			if (app.isLoggedIn())
				onResult(true, error);
			else
				onResult(false, error);
		}

		// Result callback for subclasses; the base version throws.
		public void onResult(boolean success, String message) {
			throw null;
		}

	}

	public static class LoginTask extends BackgroundTask<Void> {

		public MangaApplication app;
		public String email, password, error;

		public LoginTask(Context from, String email, String password) {
			app = MangaApplication.from(from);
			this.email = email;
			this.password = password;
		}

		@Override
		public Void call() throws ApiException {

			error = app.signIn(email, password);
			if (app.getSeriesList() == null)
				app.loadSeriesList();
			if (app.isLoggedIn()) {
				if (app.favorites == null)
					app.loadFavorites();
				if (app.getBookmarks() == null)
					app.loadBookmarks();
			}
			if (app.getFilters() == null)
				app.loadFilters();

			return null;
		}

		@Override
		public void onResult(Void v) {
			super.onResult(v);
			if (app.isLoggedIn())
				onResult(true, error);
			else
				onResult(false, error);

		}

		// Result callback for subclasses; the base version throws.
		public void onResult(boolean success, String error) {
			throw null;
		}

	}

	public static class LogoutTask extends BackgroundTask<Void> {

		public MangaApplication app;
		public String error;

		public LogoutTask(Context from) {
			app = MangaApplication.from(from);
		}

		@Override
		public Void call() throws ApiException {

			error = app.logout();
			return null;

		}

		@Override
		public void onResult(Void v) {
			super.onResult(v);
			// Success is the inverse of being logged in after logout.
			if (app.isLoggedIn())
				onResult(false, error);
			else
				onResult(true, error);
		}

		// Result callback for subclasses; the base version throws.
		public void onResult(boolean success, String error) {
			throw null;
		}

	}

	public static class SessionRefreshTask extends BackgroundTask<Void> {

		public MangaApplication app;

		public SessionRefreshTask(Context from) {
			app = MangaApplication.from(from);
		}

		@Override
		public Void call() throws ApiException {
			// Refreshes only when no valid session exists, then fills any list still null.
			if (!app.isLoggedIn())
				app.refreshSession();
			if (app.getSeriesList() == null)
				app.loadSeriesList();
			if (app.isLoggedIn()) {
				if (app.favorites == null)
					app.loadFavorites();
				if (app.getBookmarks() == null)
					app.loadBookmarks();
			}
			if (app.getFilters() == null)
				app.loadFilters();

			return null;
		}

		@Override
		public void onResult(Void v) {
			super.onResult(v);
			// Always reports true; failures inside call() are not reflected here.
			onResult(true);
		}

		// Result callback for subclasses; the base version throws.
		public void onResult(boolean success) {
			throw null;
		}

	}

	public static class SyncTask extends BackgroundTask<Void> {

		public MangaApplication app;

		public SyncTask(Context from) {
			app = MangaApplication.from(from);
		}

		@Override
		public Void call() throws ApiException {

			// Unlike SessionRefreshTask, refreshes even when already logged in and loads no lists.
			app.refreshSession();
			return null;
		}

		@Override
		public void onResult(Void v) {
			super.onResult(v);
			onResult(true);
		}

		// Result callback for subclasses; the base version throws.
		public void onResult(boolean success) {
			throw null;
		}

	}

	public static class ForgotPasswordTask extends BackgroundTask<Void> {

		public MangaApplication app;
		public String email, error;

		public ForgotPasswordTask(Context from, String email) {
			app = MangaApplication.from(from);
			this.email = email;
		}

		@Override
		public Void call() throws ApiException {

			error = app.forgotPassword(email);

			return null;
		}

		@Override
		public void onResult(Void v) {
			super.onResult(v);
			// Success is simply the absence of an error message, so a null result from
			// forgotPassword means the request went through.
			onResult(error == null, error);
		}

		// Result callback for subclasses; the base version throws.
		public void onResult(boolean success, String error) {
			throw null;
		}

	}

}
