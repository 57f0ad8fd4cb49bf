/*
 * Checks that logging out from the Settings tab ends the session both in the app and on the
 * StandIn server. A user is signed up and logged in first. The test then opens the Settings tab on
 * the main screen and taps the log-in/log-out row. It waits for the new guest main screen that
 * replaces the old one and checks the cleared state. Last, it taps the same row again, which now
 * leads to the log-in screen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.base.UserPrefs;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.LoginActivity;
import com.obvovan.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Log out from the Settings tab (SettingsFragment's log-in/log-out row). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentLogOutTest {

    @Test
    public void logOutEndsTheSessionAndOpensTheMainScreenAsAGuest() throws Exception {
        // Clears the server's users and sessions so that only the account made below exists.
        StandIn.reset();
        MangaApplication app = (MangaApplication) RuntimeEnvironment.getApplication();
        // The account is created directly on the server; logIn then runs the app's own log-in
        // task, so the main screen starts logged in.
        StandIn.signUp("reader@example.com", "secret1");
        StandIn.logIn(app, "reader@example.com", "secret1");

        // The tab buttons exist before the first fragment is attached, so the wait keeps the
        // Settings click from racing the initial fragment.
        MainActivity main = Screens.launch(MainActivity.class);
        StandIn.waitFor(() -> main.currentFragment != null);
        Screens.click(main, R.id.main_button_settings);
        StandIn.waitFor(() -> main.findViewById(R.id.loginout) != null);
        // A logged-in user's row reads Log Out with the account's email in parentheses.
        assertEquals("Log Out (reader@example.com)", ((TextView) main.findViewById(R.id.loginout)).getText().toString());
        Screens.click(main, R.id.logout_layout);

        // Logging out starts a fresh MainActivity; next() waits for that start and runs it to
        // resumed.
        MainActivity guest = Screens.next();
        // The old screen finishes rather than staying behind the guest screen.
        assertTrue(main.isFinishing());
        // The in-memory session, favorites and bookmarks are all dropped, and the stored token and
        // session id are emptied.
        assertFalse(app.isLoggedIn());
        assertNull(app.getFavorites());
        assertNull(app.getBookmarks());
        assertEquals("", UserPrefs.getAuthToken(app));
        assertEquals("", UserPrefs.getSessionId(app));
        // Zero sessions on the server shows that the log-out request reached the server, not just
        // local state.
        assertEquals(0, StandIn.state().getInt("sessions"));
        StandIn.waitFor(() -> guest.currentFragment != null);
        Screens.click(guest, R.id.main_button_settings);
        StandIn.waitFor(() -> guest.findViewById(R.id.loginout) != null);
        // For a guest the same row reads plain Log In, and tapping it opens LoginActivity instead
        // of logging out.
        assertEquals("Log In", ((TextView) guest.findViewById(R.id.loginout)).getText().toString());
        Screens.click(guest, R.id.logout_layout);
        assertTrue(Screens.next() instanceof LoginActivity);
    }
}
