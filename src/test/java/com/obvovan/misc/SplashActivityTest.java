package com.obvovan.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;
import com.obvovan.onboarding.OnboardingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher screen: it refreshes the session and the lists, then picks the next screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private MangaApplication app;

    @Before
    public void setUp() {
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    /** Launches the splash and lets its refresh finish and its display time pass. */
    private Intent splash() {
        SplashActivity splash = Screens.launch(SplashActivity.class);
        // A launch intent marks the refresh as finished. The idle then moves the clock a full
        // splash time, which covers whatever part of it is left.
        StandIn.waitFor(() -> splash.launchIntent != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getResources().getInteger(R.integer.splash_time_ms)));
        assertTrue(splash.isFinishing());
        // Null when the splash started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Logs in through the app's own task; the token stays stored as in a later process. */
    private void logIn(String email) {
        StandIn.signUp(email, "secret1");
        StandIn.logIn(app, email, "secret1");
    }

    @Test
    public void firstStartShowsOnboardingOnceRefreshedAndTheSplashTimeHasPassed() {
        SplashActivity splash = Screens.launch(SplashActivity.class);
        StandIn.waitFor(() -> splash.launchIntent != null);
        // The refresh loaded the four listed series and the filters.
        assertEquals(4, app.getSeriesList().size());
        assertEquals("genre", app.getFilters().get(0).slug);
        // the refresh is back but the splash time (counted from onCreate) has not passed yet
        if (System.currentTimeMillis() - splash.startTime < splash.getResources().getInteger(R.integer.splash_time_ms)) {
            // Checked only while real time is still under the splash time; a slow run may already
            // be past it.
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(splash.isFinishing());
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getResources().getInteger(R.integer.splash_time_ms)));
        assertTrue(splash.isFinishing());
        OnboardingActivity onboarding = Screens.start(shadowOf(app).getNextStartedActivity());
        assertTrue(Screens.text(onboarding).contains("Accept and continue"));
    }

    @Test
    public void aStoredLogInSkipsOnboardingAndIsRenewedAtStart() {
        logIn("splash@example.com");
        // a new process: the token is stored, the session in memory is not (terms never accepted)
        app.resetSession();

        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
        // The splash renewed the stored token, even though the session in memory was reset.
        assertTrue(app.isLoggedIn());
        // Main opens on a stored login alone, without the terms being accepted.
        assertFalse(app.getTermsStore().isAccepted());
    }

    @Test
    public void aRefusedStoredLogInLeadsToOnboarding() {
        logIn("gone@example.com");
        app.resetSession();
        StandIn.reset(); // the stand-in no longer knows the token

        assertEquals(OnboardingActivity.class.getName(), splash().getComponent().getClassName());
        assertFalse(app.isLoggedIn());
    }
}
