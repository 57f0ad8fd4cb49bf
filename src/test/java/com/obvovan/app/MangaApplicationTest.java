package com.obvovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.api.ApiResponse;
import app.api.AuthResult;
import app.api.ReaderPage;
import app.api.SeriesSummary;
import app.base.UserPrefs;
import app.session.Session;

import com.obvovan.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application object and its API layer, as the app creates them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MangaApplicationTest {
    private MangaApplication app;

    @Before
    public void setUp() {
        StandIn.reset();
        // The cast holds because the configured application class, StandInApp, extends
        // MangaApplication.
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    private Boolean[] refresh() {
        // A one-slot array lets the anonymous callback write a result the method can read. Null
        // means the task has not reported yet, so waitFor polls for a non-null value.
        final Boolean[] done = new Boolean[1];
        new MangaApplication.SessionRefreshTask(app) {
            @Override
            public void onResult(boolean success) {
                done[0] = success;
            }
        }.execute();
        StandIn.waitFor(() -> done[0] != null);
        return done;
    }

    private Object[] logIn(String email, String password) {
        // Slot 0 holds the success flag and slot 1 the error text. The wait checks only slot 0,
        // which onResult always fills.
        final Object[] result = new Object[2];
        new MangaApplication.LoginTask(app, email, password) {
            @Override
            public void onResult(boolean success, String error) {
                result[0] = success;
                result[1] = error;
            }
        }.execute();
        StandIn.waitFor(() -> result[0] != null);
        return result;
    }

    @Test
    public void startUpRefreshLoadsSeriesListFeaturedAndFilters() {
        assertTrue(refresh()[0]);
        assertEquals(4, app.getSeriesList().size());
        assertEquals(2, app.getFeaturedSeries().size());
        assertTrue(app.getFeaturedSeries().get(0).isFeatured);
        assertEquals("genre", app.getFilters().get(0).slug);
        // A refresh alone logs no one in, so favourites stay null rather than an empty list.
        assertFalse(app.isLoggedIn());
        assertEquals(null, app.getFavorites());
    }

    @Test
    public void logInLoadsTheUsersFavouritesAndBookmarks() throws Exception {
        StandIn.signUp("reader@example.com", "secret1");
        assertTrue((Boolean) logIn("reader@example.com", "secret1")[0]);
        // The favourite and bookmark are added through the API while logged in. The logout then
        // drops the local state, so the second log-in must load them back.
        app.getApi().addFavorite(102);
        app.getApi().addBookmark(1001, 100102);
        app.logout();
        assertFalse(app.isLoggedIn());

        assertTrue((Boolean) logIn("reader@example.com", "secret1")[0]);
        assertTrue(app.isLoggedIn());
        assertEquals(1, app.getFavorites().size());
        assertEquals(102, app.getFavorites().get(0).seriesId);
        ReaderPage bookmark = app.getBookmarks().get(0);
        assertEquals(100102, bookmark.pageId);
        assertEquals(4, app.getSeriesList().size());
    }

    @Test
    public void aSessionTheStandInForgotIsRenewedAndTheCallRetried() throws Exception {
        StandIn.signUp("renew@example.com", "secret1");
        logIn("renew@example.com", "secret1");
        app.getApi().addFavorite(101);
        String oldSession = UserPrefs.getSessionId(app);
        StandIn.forgetSessions();

        app.setFavorites(null);
        app.loadFavorites();
        assertEquals(101, app.getFavorites().get(0).seriesId);
        assertNotEquals(oldSession, UserPrefs.getSessionId(app));
    }

    @Test
    public void aRefusedLogInReportsTheStandInsMessage() {
        StandIn.signUp("known@example.com", "right");
        Object[] wrongPassword = logIn("known@example.com", "wrong");
        assertFalse((Boolean) wrongPassword[0]);
        assertEquals("Incorrect email or password.", wrongPassword[1]);
        assertFalse(app.isLoggedIn());
        // A refused log-in leaves the stored auth token as an empty string.
        assertEquals("", UserPrefs.getAuthToken(app));
    }

    @Test
    public void malformedRepliesParseAsErrors() throws Exception {
        StandIn.signUp("parse@example.com", "pw");
        String login = StandIn.call("cr_login", "device_id", "d", "account", "parse@example.com", "password", "pw");
        assertFalse(AuthResult.parse(login).isError);

        // Cutting the reply at half its length, for example 200 of 400 characters, gives broken
        // JSON. It parses as an error with isPremium false.
        AuthResult truncated = AuthResult.parse(login.substring(0, login.length() / 2));
        assertTrue(truncated.isError);
        assertFalse(truncated.isPremium);
        // A reply that is not JSON, such as an HTML page, parses with the message "Data error".
        assertEquals("Data error", ApiResponse.parse("<html>502</html>").message);
        // a log-in reply is not a session: no croll_manga_sess_id
        assertTrue(Session.Companion.parse(login).isError);
        // An error reply yields null series ids rather than an empty list.
        assertEquals(null, app.parseSeriesIds("{\"error\":true}"));
    }

    @Test
    public void seriesStateTaskReportsTheChaptersItLoadedAndKeepsThem() {
        refresh();
        SeriesSummary series = app.findSeries(101);
        final Boolean[] done = new Boolean[1];
        // The task makes the series current and loads its chapters. Series 101 has three chapters,
        // including id 1003.
        new MangaApplication.SeriesStateTask(app, series, true) {
            @Override
            public void onResult(boolean same) {
                done[0] = same;
            }
        }.execute();
        StandIn.waitFor(() -> done[0] != null);
        assertTrue(done[0]);
        assertEquals(series, app.getCurrentSeries());
        assertEquals(3, app.getChapters().size());
        assertNotNull(app.findChapterById(1003));
    }
}
