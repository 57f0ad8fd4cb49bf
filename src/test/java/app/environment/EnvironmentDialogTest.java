/*
 * Tests the environment switch on the Settings tab from end to end. With a logged-in user the row
 * shows LOCAL, and its dialog lists three choices with position 2 checked. Picking STAGING stores
 * it in the "environment" preferences, clears the stored login and restarts the app through
 * ProcessPhoenix into SplashActivity.
 */
package app.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import app.base.UserPrefs;

import com.elbenia.obvovan.R;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;
import com.obvovan.misc.SplashActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.SettingsFragmentTest;

/** The server environment switch of the Settings tab (shown while FeatureFlags.isRelease is false). */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentDialogTest {

    @Test
    public void aChosenEnvironmentIsStoredTheUserClearedAndTheAppRestarted() {
        // Reset comes first so no account or setting from another test is seen; loggedIn then
        // supplies the user whose login the switch must clear.
        StandIn.reset();
        MangaApplication app = (MangaApplication) RuntimeEnvironment.getApplication();
        SettingsFragmentTest.loggedIn(app, "env@example.com");
        MainActivity main = SettingsFragmentTest.settingsTab();
        assertEquals("LOCAL", ((TextView) main.findViewById(R.id.environment_value)).getText().toString());

        SettingsFragmentTest.click(main, R.id.environment_layout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(3, list.getCount());
        assertEquals("STAGING", list.getItemAtPosition(1).toString());
        // Position 2 is the checked item while the row reads LOCAL; clicking position 1 then
        // chooses STAGING.
        assertEquals(2, list.getCheckedItemPosition());

        shadowOf(dialog).clickOnItem(1);
        ServerEnvironment stored = new EnvironmentPrefs(
                app.getSharedPreferences("environment", Context.MODE_PRIVATE)).getEnvironment();
        assertEquals(ServerEnvironment.STAGING, stored);
        // The token is read back as an empty string but the username as null, so the two are
        // checked against different values.
        assertEquals("", UserPrefs.getAuthToken(app));
        assertEquals(null, UserPrefs.getUsername(app));
        Intent rebirth = shadowOf(app).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), rebirth.getComponent().getClassName());
        // ProcessPhoenix carries the activities to start after the restart in this extra, and the
        // first must be SplashActivity.
        ArrayList<Intent> next = rebirth.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(SplashActivity.class.getName(), next.get(0).getComponent().getClassName());
    }
}
