/*
 * Checks that the free-trial button opens its page only when some activity resolves a view intent
 * for it. The first click, with nothing registered, starts no activity. The test then registers a
 * ResolveInfo for exactly that VIEW intent and address and clicks again, expecting the started
 * intent to carry the same action and data.
 */
package com.obvovan.upsell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The free-trial screen (FreeTrialActivity with com.obvovan.upsell.FreeTrialFragment), as a locked chapter opens it. */
@RunWith(RobolectricTestRunner.class)
public class FreeTrialActivityTest {
    /**
     * One constant serves both the registered intent and the expected data string, so the two
     * cannot differ.
     */
    private static final String URL = "https://www.reader.example/freetrial";

    @Test
    public void itsButtonOpensTheFreeTrialPageInABrowser() {
        FreeTrialActivity trial = Screens.launch(FreeTrialActivity.class);
        assertTrue(Screens.text(trial).contains("Try Premium free."));
        Screens.click(trial, R.id.button_start_freetrial);
        assertNull("no browser, nothing opens", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // The registration must use the same action and address the button sends, or the second
        // click would still resolve nothing.
        shadowOf(trial.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), browser);
        Screens.click(trial, R.id.button_start_freetrial);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
    }
}
