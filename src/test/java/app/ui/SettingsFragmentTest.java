/*
 * Drives the Settings tab of the main screen against the StandIn server. It covers guest log-in,
 * push toggles, the privacy and terms links, and restoring the tab after the activity is
 * recreated. The public static helpers loggedIn, settingsTab and click are shared setup steps.
 * click idles the main looper after each tap, so work the click posted has run before the
 * assertions. Each test starts from a server reset in setUp.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.api.ApiClient;
import app.base.UserPrefs;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.LoginActivity;
import com.obvovan.main.MainActivity;

import java.io.File;
import java.util.concurrent.Semaphore;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Settings tab of the main screen, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Taken afresh for each test from Robolectric's runtime environment; the tests read prefs and
     * session state through it.
     */
    private MangaApplication app;

    @Before
    public void setUp() {
        // Runs before every test, so accounts or push settings left on the server by one test
        // cannot leak into the next.
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    /** A user who logged in on this device before (the app's own log-in task). */
    public static void loggedIn(MangaApplication app, String email) {
        // The same fixed password is used for every account, since no test here checks it.
        StandIn.signUp(email, "secret1");
        StandIn.logIn(app, email, "secret1");
    }

    /** The main screen as the app opens it, on its Settings tab. */
    public static MainActivity settingsTab() {
        // Waiting for currentFragment before clicking avoids tapping the Settings button before
        // the first tab is in place.
        MainActivity main = Screens.launch(MainActivity.class);
        StandIn.waitFor(() -> main.currentFragment != null);
        click(main, R.id.main_button_settings);
        return main;
    }

    /** Clicks as a user would, then lets the main looper run what the click posted. */
    public static void click(Activity activity, int id) {
        Screens.click(activity, id);
        // Screens.click already idles once; this extra idle runs anything that the first pass
        // itself posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGuestLogsInFromSettingsAndSeesThePushToggles() {
        // The account exists only on the server, so the app opens as a guest and must log in
        // through the UI.
        StandIn.signUp("fan@example.com", "secret1");
        MainActivity main = settingsTab();
        assertEquals("1.0", text(main, R.id.version_value).getText().toString());
        assertEquals("Log In", text(main, R.id.loginout).getText().toString());
        // A guest has no push settings, so the notification toggles stay hidden until log-in.
        assertEquals(View.GONE, main.findViewById(R.id.notifications_list).getVisibility());

        click(main, R.id.logout_layout);
        LoginActivity login = Screens.next();
        ((EditText) login.findViewById(R.id.email_name)).setText("fan@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        click(login, R.id.login_signup);
        // A successful log-in opens a new MainActivity, which starts again on its first tab.
        MainActivity again = Screens.next();
        StandIn.waitFor(() -> again.currentFragment != null);
        click(again, R.id.main_button_settings);

        Screens.png(again, new File("target/settings-logged-in.png"));
        // Screens.text lists only shown, non-empty TextViews, so hidden rows cannot satisfy the
        // contains checks.
        String shown = Screens.text(again);
        assertTrue(shown, shown.contains("Log Out (fan@example.com)"));
        assertTrue(shown, shown.contains("New chapters"));
        // the stand-in's user_setting (both on for a new user), as stored at log-in
        assertTrue(again.findViewById(R.id.newseries_button).isSelected());
        assertTrue(again.findViewById(R.id.newchapters_button).isSelected());
    }

    @Test
    public void aToggleIsSentAndKeptOnlyWhenTheStandInAcceptsIt() throws Exception {
        loggedIn(app, "toggle@example.com");
        // Stored before launch, so the series toggle starts unselected, which shows that the
        // toggles are read from stored prefs.
        UserPrefs.putString(app, "push_series", "false");
        MainActivity main = settingsTab();
        View chapters = main.findViewById(R.id.newchapters_button);
        assertFalse(main.findViewById(R.id.newseries_button).isSelected());

        // Chapters starts selected, so this click asks the server to turn it off.
        click(main, R.id.newchapters_button);
        // The pref changes only after the server accepts, so waiting on it also waits for the
        // network round trip.
        StandIn.waitFor(() -> "false".equals(UserPrefs.getString(app, "push_chapter")));
        // Runs the UI update posted after the pref write, before the selection is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chapters.isSelected());
        // The server's own record now holds the off value, so the request really reached it.
        assertEquals("false", StandIn.state().getJSONObject("push_settings").getJSONObject("1001").getString("push_chapter"));
        assertNull(ShadowToast.getLatestToast());

        // refused: the stand-in lost the user (session and token), so the renewals fail too
        StandIn.reset();
        // This click tries to switch chapters back on while the server no longer knows the user.
        click(main, R.id.newchapters_button);
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("error", ShadowToast.getTextOfLatestToast());
        // The stored value keeps its earlier off state because the refused change is never
        // written.
        assertEquals("false", UserPrefs.getString(app, "push_chapter"));
    }

    @Test
    public void privacyOpensTheBrowserAndTermsWithoutOneShowsItsShortUrl() {
        MainActivity main = settingsTab();
        // With checkActivities off (the default), Robolectric records the browser intent without
        // needing an app that can handle it.
        click(main, R.id.privacy_layout);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.reader.example/privacy", browser.getDataString());

        // From here, starting an activity that no installed app resolves throws, just as on a
        // device without a browser; the terms row then shows its dialog instead.
        shadowOf(app).checkActivities(true);
        click(main, R.id.terms_layout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("To read the Terms of Service, visit reader.example/terms",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aRestoredSettingsTabChecksTheSessionBeforeShowingTheToggles() {
        loggedIn(app, "restore@example.com");
        // An ActivityController is used, rather than Screens.launch, so the same activity can be
        // recreated below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.waitFor(() -> controller.get().currentFragment != null);
        click(controller.get(), R.id.main_button_settings);

        // Destroys and rebuilds the activity, as after a configuration change, so the Settings
        // fragment comes back from saved state.
        controller.recreate();
        MainActivity main = controller.get();
        // The progress bar goes INVISIBLE once the session check finishes; only then are the
        // toggles and row text final.
        StandIn.waitFor(() -> main.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
        assertTrue(main.currentFragment instanceof SettingsFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.notifications_list).getVisibility());
        assertEquals("Log Out (restore@example.com)", text(main, R.id.loginout).getText().toString());
    }

    @Test
    public void aRestoredSettingsTabOpensPrivacyWhileItsSessionCheckRuns() {
        loggedIn(app, "slow@example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.waitFor(() -> controller.get().currentFragment != null);
        click(controller.get(), R.id.main_button_settings);
        // Recreating now makes the restored tab check the stored token over the network.
        app.resetSession(); // as in a restarted app: logged out until the stored token is checked
        // Starts with no permits, so every request blocks in the interceptor. Each request takes
        // the permit and gives it back, so once the test releases one permit all later requests
        // pass too.
        Semaphore answer = new Semaphore(0);
        // Replaces the app's API client so that only the network layer is held up, keeping the
        // same environment prefs.
        app.api = new ApiClient(app, app.getApi().getEnvironmentPrefs(), new OkHttpClient.Builder().addInterceptor(chain -> {
            answer.acquireUninterruptibly();
            answer.release();
            return chain.proceed(chain.request());
        }).build());
        controller.recreate();
        // The tap happens while the session check is still blocked, so privacy must work before
        // the check answers.
        click(controller.get(), R.id.privacy_layout);
        answer.release();
        // The browser intent is checked after the release, so the check has been let through
        // before the test finishes.
        assertEquals("https://www.reader.example/privacy", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
