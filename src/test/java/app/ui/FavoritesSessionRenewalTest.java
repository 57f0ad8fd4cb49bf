/*
 * Recreates what an earlier run of the app would have stored: an auth token, a session id and a
 * favourite on the account. StandIn then forgets its sessions and the Favorites tab is opened. The
 * test checks that the tab still loads the favourite, that the app stored a different session id,
 * and that StandIn's state counts one session.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.GridView;

import app.base.UserPrefs;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Favorites tab after the stand-in forgot the session a previous run of the app stored. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSessionRenewalTest {

    @Test
    public void theFavoritesTabStillLoadsWithARenewedSession() throws Exception {
        StandIn.reset();
        MangaApplication app = (MangaApplication) RuntimeEnvironment.getApplication();
        // what an earlier run left: the stored auth token and session, and a favourite on the account
        StandIn.signUp("reader@example.com", "secret1");
        String auth = new JSONObject(StandIn.call("cr_login", "device_id", "d", "account", "reader@example.com",
                "password", "secret1")).getJSONObject("data").getString("auth");
        String session = new JSONObject(StandIn.call("cr_start_session", "device_id", "d", "auth", auth))
                .getJSONObject("data").getString("croll_manga_sess_id");
        StandIn.call("favorite", "device_id", "d", "croll_manga_sess_id", session, "method", "set", "series_id", "102");
        UserPrefs.setAuthToken(app, auth);
        UserPrefs.setSessionId(app, session);
        // From here the stored session id is unknown to StandIn, so the app's first use of it
        // fails and a new session must be started.
        StandIn.forgetSessions();

        MainActivity main = Screens.launch(MainActivity.class);
        StandIn.waitFor(() -> main.currentFragment != null);
        Screens.click(main, R.id.main_button_favorites);
        // The grid view exists only once the Favorites fragment has inflated; its adapter is set
        // later, after the list loads.
        StandIn.waitFor(() -> main.findViewById(R.id.favorites_gridview) != null);
        GridView grid = main.findViewById(R.id.favorites_gridview);
        StandIn.waitFor(() -> grid.getAdapter() != null);

        assertEquals(View.VISIBLE, grid.getVisibility());
        // One row, and it is series 102, the favourite set before the session was dropped.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(102, app.getFavorites().get(0).seriesId);
        // The app replaced the stored session id with a new one.
        assertNotEquals(session, UserPrefs.getSessionId(app));
        // StandIn's state counts exactly one session after the renewal.
        assertEquals(1, StandIn.state().getInt("sessions"));
    }
}
