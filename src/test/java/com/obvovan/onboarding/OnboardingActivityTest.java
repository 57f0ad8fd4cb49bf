/*
 * Drives the first-start screen through the real launch path: each test clears StandIn, starts
 * SplashActivity, lets the splash time pass on the main looper and takes the screen it opens.
 * Acceptance is checked by rebuilding the terms store from the same shared preferences and
 * launching again. The legal links are checked by working out a touch point from the text's layout
 * and sending a down and up event there. Whether a link tap starts a page or shows a dialog
 * depends on whether the package manager knows an activity for https view intents, which one test
 * registers and another leaves out.
 */
package com.obvovan.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import app.terms.TermsStore;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;
import com.obvovan.misc.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The first-start screen: accepting the terms, and the legal text's links (tapped where drawn). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnboardingActivityTest {
    private MangaApplication app;

    @Before
    public void setUp() {
        // StandIn is cleared first so nothing left by another test changes which screen the splash
        // picks.
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
        // startActivity fails as on a device when nothing handles the intent
        shadowOf(app).checkActivities(true);
    }

    /** Launches the app and returns the screen the splash opens. */
    private Activity start() {
        SplashActivity splash = Screens.launch(SplashActivity.class);
        StandIn.waitFor(() -> splash.launchIntent != null);
        // Idling for the full splash time runs the delayed hand-off; before that the splash has
        // not yet started the next screen, so there would be nothing to take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getResources().getInteger(R.integer.splash_time_ms)));
        return Screens.next();
    }

    /** Taps the middle of the words in the legal text, as a finger would. */
    private void tap(Activity onboarding, String words) {
        TextView legal = find(onboarding.getWindow().getDecorView());
        String text = legal.getText().toString();
        // Example: for "Privacy Policy" (14 characters) the offset is the phrase's start plus 7, a
        // character well inside the link rather than on its edge; a phrase not in the text gives
        // indexOf -1 and an offset near the text's start.
        int offset = text.indexOf(words) + words.length() / 2;
        Layout layout = legal.getLayout();
        // Layout positions are relative to the text area, so the total padding is added to get
        // view coordinates for dispatchTouchEvent.
        float x = layout.getPrimaryHorizontal(offset) + legal.getTotalPaddingLeft();
        // Two pixels below the line top keeps the point inside that line and off the line above.
        float y = layout.getLineTop(layout.getLineForOffset(offset)) + legal.getTotalPaddingTop() + 2;
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, and the up is stamped 50 ms later, so together they
        // form a single tap.
        legal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        legal.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs whatever the tap posts, such as starting an activity or showing a dialog,
        // before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of the view tree for the first OnboardingLegalTextView; returns null if
     * the tree holds none.
     */
    private static OnboardingLegalTextView find(View view) {
        if (view instanceof OnboardingLegalTextView) return (OnboardingLegalTextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                OnboardingLegalTextView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void acceptStoresTheAcceptanceOpensMainAndTheNextStartSkipsOnboarding() {
        Activity onboarding = start();
        assertTrue(onboarding instanceof OnboardingActivity);
        Screens.click(onboarding, R.id.acknowledge_terms);
        assertTrue(onboarding.isFinishing());
        assertTrue(Screens.next() instanceof MainActivity);

        // the next process reads the acceptance back from its preferences
        app.termsStore = TermsStore.Companion.create(app.getSharedPreferences("termsAcceptedStore", Context.MODE_PRIVATE));
        // The rebuilt store sees the acceptance only because the accept click wrote it to the
        // "termsAcceptedStore" preferences.
        assertTrue(app.getTermsStore().isAccepted());
        assertTrue(start() instanceof MainActivity);
    }

    @Test
    public void theLegalLinksOpenTheirPagesInTheBrowser() {
        // The browser gets both an activity entry and a filter for VIEW, the DEFAULT category and
        // the https scheme; with checkActivities on, the link intents resolve only through this
        // filter.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        Activity onboarding = start();

        tap(onboarding, "Terms of Service");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.reader.example/terms", page.getDataString());
        tap(onboarding, "Privacy Policy");
        assertEquals("https://www.reader.example/privacy", shadowOf(app).getNextStartedActivity().getDataString());
        // Plain text outside both links starts nothing, so the started-activity queue stays empty.
        tap(onboarding, "By continuing");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutABrowserEachLinkShowsItsOwnShortUrl() {
        // No browser is registered here, so no activity handles an https link and each tap ends in
        // a dialog with the short address instead of a started activity.
        Activity onboarding = start();

        tap(onboarding, "Terms of Service");
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertEquals("To read the Terms of Service, visit reader.example/terms",
                ((TextView) terms.findViewById(android.R.id.message)).getText().toString());
        // Dismissing it leaves the second tap's dialog as the only one showing.
        terms.dismiss();
        tap(onboarding, "Privacy Policy");
        assertEquals("To read the Privacy Policy, visit reader.example/privacy",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
