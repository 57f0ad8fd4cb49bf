/*
 * Exercises the series detail screen against StandIn's data. open builds an intent with a series
 * id and an optional intent_from, runs the activity through setup with an ActivityController kept
 * in fields, and waits until the progress view is hidden. Tests then read chapter rows, tap them
 * and take the requested intent from the application's started-activity queue, or flip the heart
 * and compare the favourites StandIn holds for the session user. Keeping the controller lets a
 * test pause and resume the same screen after logging in or turning premium, so the screen reacts
 * to the new account state.
 */
package com.obvovan.seriesdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.api.SeriesSummary;

import com.elbenia.obvovan.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.LoginActivity;
import com.obvovan.main.MainActivity;
import com.obvovan.upsell.FreeTrialActivity;
import com.obvovan.viewmanga.ViewMangaActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The series detail screen (SeriesDetailActivity with app.seriesdetail.SeriesDetailFragment) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeriesDetailActivityTest {
    private MangaApplication app;
    private ActivityController<SeriesDetailActivity> controller;
    private SeriesDetailActivity screen;

    @Before
    public void setUp() {
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    /** Opens the detail as a series row or a notification does (intent_from 1), and waits for the load. */
    private void open(long seriesId, int intentFrom) {
        // The intent is built on the application context with NEW_TASK, the flag a start from
        // outside an activity needs.
        Intent intent = new Intent(app, SeriesDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("series_id", seriesId);
        // intent_from is added only when non-zero, so 0 means the extra is absent, as when a
        // series row opens the screen.
        if (intentFrom != 0) intent.putExtra("intent_from", intentFrom);
        controller = Robolectric.buildActivity(SeriesDetailActivity.class, intent).setup();
        screen = controller.get();
        // The load ends with the progress view hidden, whether it produced chapters or the error
        // text.
        StandIn.waitFor(() -> screen.findViewById(R.id.seriesdetail_progress).getVisibility() != View.VISIBLE);
    }

    private void logIn(String email) {
        StandIn.signUp(email, "pw1");
        StandIn.logIn(app, email, "pw1");
    }

    private View row(int position) {
        // getChildAt indexes laid-out children, so position matches the list index only while the
        // list sits at its top.
        return ((ListView) screen.findViewById(R.id.chapter_listView)).getChildAt(position);
    }

    private boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a chapter row and returns the screen the detail asks for. */
    private Intent tapChapter(int position) {
        ListView list = screen.findViewById(R.id.chapter_listView);
        // performItemClick hands the row view, position and id to the list's item-click listener,
        // as a real tap does.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals; polling continues until some activity has been
        // started.
        StandIn.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Every network the device has, disconnected. */
    private void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each network keeps its type but becomes DISCONNECTED, so any connectivity check the
        // screen makes finds no network.
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(connectivity).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    info.getType(), 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }

    private String favouritesOnTheWebApi() throws Exception {
        // Favourites are keyed by the session user id as a string, giving e.g. "[102]" after one
        // add; a user with no entry makes getJSONArray throw.
        return StandIn.state().getJSONObject("favorites").getJSONArray(String.valueOf(app.getSessionUserId())).toString();
    }

    private View heart() {
        return screen.findViewById(R.id.favorites_image);
    }

    private Object crashKey(String key) throws Exception {
        // customKeys is private, so it is read by reflection to see the values the screen set.
        Field keys = FirebaseCrashlytics.class.getDeclaredField("customKeys");
        keys.setAccessible(true);
        return ((Map<?, ?>) keys.get(FirebaseCrashlytics.getInstance())).get(key);
    }

    @Test
    public void opensTheSeriesWithItsChaptersNewestFirst() throws Exception {
        // series_name is preset so the later assert shows the screen replaced it with the series
        // title.
        FirebaseCrashlytics.getInstance().setCustomKey("series_name", "");
        open(101, 0);

        String text = Screens.text(screen);
        // Worked order: the title in capitals, the title as given, the cut description ending in
        // "...." and View more, then chapters 3, 2, 1 with NEW on the newest.
        assertTrue(text, text.startsWith("BLADE OF DAWN\nBlade of Dawn\n\nA young swordsmith chases the sunrise across a broken empire....\nView more\n"
                + "3\nThe Emperor's Forge\nNEW\n2\nSparks on the Road\n1\nThe First Edge\n"));
        // Only the newest row has the crown; row 1 shows neither crown nor NEW, and row 2 has no
        // crown.
        assertTrue(shown(row(0), R.id.chapter_crown));
        assertFalse(shown(row(1), R.id.chapter_crown) || shown(row(1), R.id.chapter_new) || shown(row(2), R.id.chapter_crown));
        // No user is logged in here, so neither a reading progress bar nor the favourites button
        // shows.
        assertFalse(shown(row(0), R.id.progressbar_container));
        assertFalse(shown(screen.findViewById(android.R.id.content), R.id.favorites_button));
        assertFalse(shown(screen.findViewById(android.R.id.content), R.id.error_textview));
        assertEquals("Blade of Dawn", crashKey("series_name"));
        // With no chapter open, the screen reports chapter_num as -1.
        assertEquals(-1, crashKey("chapter_num"));
        // Native graphics mode lets the views draw real pixels for this image.
        Screens.png(screen, new File("target/series-detail.png"));
    }

    @Test
    public void theDescriptionExpandsAndCollapses() {
        open(103, 0);
        Screens.click(screen, R.id.info_layout);
        String text = Screens.text(screen);
        assertTrue(text, text.contains("A mechanical messenger delivers letters nobody else dares to carry.\n\nAuthor: Kenji Sato\n"
                + "Artist: Yuu Tanaka\nPublisher: Northwind\nPublished: 2012\n\n(c) Kenji Sato, Yuu Tanaka / Northwind\nCollapse\n"));

        Screens.click(screen, R.id.info_layout);
        text = Screens.text(screen);
        assertTrue(text, text.contains("carry....\nView more\n"));
        assertFalse(text.contains("Author:"));
    }

    @Test
    public void anUnknownSeriesOrAFailedLoadShowsTheErrorText() throws Exception {
        // Series 999 is not in the app's list, so the error text shows in place of chapters.
        open(999, 0);
        assertTrue(shown(screen.findViewById(android.R.id.content), R.id.error_textview));
        assertTrue(Screens.text(screen).contains("This series could not be loaded."));

        // A series the app still lists but the web API no longer knows: its chapters fail to load.
        String gone = "[{\"series_id\":105,\"name\":\"Leafline\",\"published\":\"2019\",\"locale\":{\"enUS\":{\"name\":\"Gone\"}}}]";
        // Adding 105 to the app's own list gets it past the lookup, so this case reaches the
        // chapter load, which fails and leaves the list empty with the error shown.
        app.getSeriesList().addAll(SeriesSummary.listFromJson(gone));
        open(105, 0);
        assertTrue(shown(screen.findViewById(android.R.id.content), R.id.error_textview));
        assertEquals(0, ((ListView) screen.findViewById(R.id.chapter_listView)).getChildCount());
    }

    @Test
    public void anUnlockedChapterOpensTheReaderAtItsSavedPage() throws Exception {
        logIn("reader@example.com");
        // The saved page for chapter 1002 is logged before opening, so the screen has it when it
        // loads.
        app.getApi().logChapterPage(app.getSessionUserId(), 101, 1002, 100203);
        open(101, 0);

        View progress = row(1).findViewById(R.id.progressbar_container);
        assertTrue(progress.isShown());
        // Weights 3 and 2 fill the bar three fifths of the way; the reader intent then carries
        // page_num 3.
        assertEquals(3f, ((LinearLayout.LayoutParams) row(1).findViewById(R.id.progress_fg).getLayoutParams()).weight, 0);
        assertEquals(2f, ((LinearLayout.LayoutParams) row(1).findViewById(R.id.progress_bg).getLayoutParams()).weight, 0);

        Intent reader = tapChapter(1);
        assertEquals(ViewMangaActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101L, reader.getLongExtra("series_id", 0));
        assertEquals(1002L, reader.getLongExtra("chapter_id", 0));
        assertEquals(3, reader.getIntExtra("page_num", 0));

        // A chapter not started yet opens at the reader's own first page.
        assertFalse(tapChapter(2).hasExtra("page_num"));
    }

    @Test
    public void aLockedChapterOpensOnlyForAPremiumUser() {
        open(101, 0);
        // Logged out, the locked newest chapter (id 1003) leads to LoginActivity with its chapter
        // id and the series as a parcelable.
        Intent login = tapChapter(0);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1003L, login.getLongExtra("chapter_id", 0));
        assertEquals(101L, ((SeriesSummary) login.getParcelableExtra("series_item")).seriesId);

        logIn("reader@example.com");
        // Pausing and resuming lets the screen pick up the login; a logged-in user without premium
        // is sent to FreeTrialActivity.
        controller.pause().resume();
        assertEquals(FreeTrialActivity.class.getName(), tapChapter(0).getComponent().getClassName());

        // Once the account is premium and the screen resumes again, the same tap opens the reader
        // at chapter 1003.
        StandIn.makePremium("reader@example.com");
        controller.pause().resume();
        Intent reader = tapChapter(0);
        assertEquals(ViewMangaActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1003L, reader.getLongExtra("chapter_id", 0));
    }

    @Test
    public void theHeartAddsAndRemovesTheSeries() throws Exception {
        logIn("fan@example.com");
        open(102, 0);
        assertFalse(heart().isSelected());

        Screens.click(screen, R.id.favorites_button);
        // The heart changes once the call completes, so the test waits before checking both
        // StandIn's favourites and the app's own list.
        StandIn.waitFor(() -> heart().isSelected());
        assertEquals("[102]", favouritesOnTheWebApi());
        assertTrue(app.isFavorite(app.findSeries(102)));

        Screens.click(screen, R.id.favorites_button);
        StandIn.waitFor(() -> !heart().isSelected());
        assertEquals("[]", favouritesOnTheWebApi());
        assertFalse(app.isFavorite(app.findSeries(102)));
    }

    @Test
    public void aHeartTapThatCannotReachTheWebApiChangesNothing() throws Exception {
        logIn("fan@example.com");
        open(102, 0);
        // Going offline after the load means only the heart's request meets the missing network;
        // the screen answers with a toast and leaves heart, app list and StandIn as they were.
        offline();
        Screens.click(screen, R.id.favorites_button);
        assertEquals("Network is not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(heart().isSelected());
        assertFalse(app.isFavorite(app.findSeries(102)));
        assertEquals("[]", favouritesOnTheWebApi());
    }

    @Test
    public void aFavouriteTheWebApiRefusesIsReportedAndNotKept() {
        logIn("fan@example.com");
        open(102, 0);
        // Resetting after the load keeps the screen filled while its session is no longer known,
        // so adding the favourite is refused.
        StandIn.reset(); // the account and its sessions are gone on the web API's side
        Screens.click(screen, R.id.favorites_button);
        // The error toast comes after the refused call returns, hence the wait.
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error adding favorite", ShadowToast.getTextOfLatestToast());
        assertFalse(heart().isSelected());
        assertFalse(app.isFavorite(app.findSeries(102)));
    }

    @Test
    public void returningAfterLoggingInRefreshesItAndLeavingGoesBackToTheMainScreen() {
        open(101, 0);
        logIn("reader@example.com");
        controller.pause().resume();
        // Resuming reloads the chapters, so the test waits for a first row before checking the
        // logged-in parts: the favourites button and the progress bar.
        StandIn.waitFor(() -> row(0) != null);
        assertTrue(shown(screen.findViewById(android.R.id.content), R.id.favorites_button));
        assertTrue(row(0).findViewById(R.id.progressbar_container).isShown());

        // Without intent_from, leaving after this login and resume still starts MainActivity with
        // NEW_TASK and CLEAR_TOP.
        screen.finish();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }

    @Test
    public void leavingGoesBackToTheMainScreenOnlyWhenOpenedFromANotification() {
        open(102, 0);
        // With intent_from absent, finishing starts nothing; the same screen opened with
        // intent_from 1 starts MainActivity when it finishes.
        screen.finish();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        open(102, 1);
        screen.finish();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }
}
