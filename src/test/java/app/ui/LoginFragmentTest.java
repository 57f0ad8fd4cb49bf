/*
 * Tests login through each entry point against a StandIn account created in setUp. The entry
 * points are onboarding, the login screen itself, the Favorites tab's inline form, and the screen
 * a guest gets from a locked chapter. Success is judged by the activity started next, results
 * passed back, the app's logged-in state and StandIn's state counts. Failures are judged by field
 * errors and toasts.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.api.SeriesSummary;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.LoginActivity;
import com.obvovan.main.MainActivity;
import com.obvovan.onboarding.OnboardingActivity;
import com.obvovan.upsell.FreeTrialActivity;
import com.obvovan.viewmanga.ViewMangaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The log-in screen (LoginActivity with LoginFragment, and the tabs' log-in placeholder). */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    private MangaApplication app;

    @Before
    public void setUp() {
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
        // The account every test logs in with; only "secret1" is its correct password.
        StandIn.signUp("reader@example.com", "secret1");
    }

    /**
     * Types both fields of whatever screen holds the login form, a LoginActivity or the
     * MainActivity hosting the inline form.
     */
    private static void fill(Activity screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.email_name)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
    }

    private static Intent nextIntent() {
        // A one-element array lets the lambda store the intent it found; the wait repeats until
        // Robolectric has recorded one.
        final Intent[] started = new Intent[1];
        StandIn.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void logInFromOnboardingAcceptsTheTermsAndOpensTheMainScreen() throws Exception {
        OnboardingActivity onboarding = Screens.launch(OnboardingActivity.class);
        Screens.click(onboarding, R.id.login);
        // The intent onboarding started for a result, kept so the result can be passed back to it
        // below.
        Intent asked = shadowOf(onboarding).peekNextStartedActivityForResult().intent;
        LoginActivity login = Screens.next();
        fill(login, "reader@example.com", "secret1");
        ((EditText) login.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // DONE on the password field submits; a good login starts MainActivity and finishes the
        // login screen with RESULT_OK.
        assertTrue(Screens.next() instanceof MainActivity);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        // Passes that RESULT_OK back to onboarding, which then finishes and records the terms as
        // accepted.
        shadowOf(onboarding).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(onboarding.isFinishing());
        assertTrue(app.getTermsStore().isAccepted());
        assertTrue(app.isLoggedIn());
        // One session was started, and the new account has no favourites or bookmarks.
        assertEquals(1, StandIn.state().getInt("sessions"));
        assertEquals(0, app.getFavorites().size());
        assertEquals(0, app.getBookmarks().size());
    }

    @Test
    public void emptyFieldsAreMarkedAndARefusedLogInShowsTheStandInsMessage() throws Exception {
        LoginActivity login = Screens.launch(LoginActivity.class);
        Screens.click(login, R.id.login_signup);
        // With both fields empty, each one gets its own error.
        assertEquals("Please enter your email.", ((EditText) login.findViewById(R.id.email_name)).getError().toString());
        assertEquals("Please enter your password.", ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertEquals(1, StandIn.state().getInt("tokens"));

        // The wrong password reaches StandIn, whose refusal shows as a toast; the email field has
        // no error and the screen stays open.
        fill(login, "reader@example.com", "wrong");
        Screens.click(login, R.id.login_signup);
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Incorrect email or password.", ShadowToast.getTextOfLatestToast());
        assertNull(((EditText) login.findViewById(R.id.email_name)).getError());
        assertFalse(app.isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logInOnTheFavoritesTabShowsTheTabsList() {
        MainActivity main = Screens.launch(MainActivity.class);
        StandIn.waitFor(() -> main.currentFragment != null);
        Screens.click(main, R.id.main_button_favorites);
        // As a guest, the Favorites tab hosts the login form itself, so its email field appears
        // inside MainActivity.
        StandIn.waitFor(() -> main.findViewById(R.id.email_name) != null);
        assertEquals("Log in to see your favorites.", ((TextView) main.findViewById(R.id.header_text)).getText().toString());
        fill(main, "reader@example.com", "secret1");
        Screens.click(main, R.id.login_signup);

        // A login there swaps in FavoritesFragment in the same activity and starts no new screen.
        StandIn.waitFor(() -> main.findViewById(R.id.favorites_gridview) != null);
        assertTrue(main.currentFragment instanceof FavoritesFragment);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The log-in screen as a guest's tap on locked chapter 1003 of series 101 opens it. */
    private LoginActivity logInForALockedChapter() {
        // The series list and then the chapter list are loaded first, so findSeries and
        // findChapterById can resolve 101 and 1003.
        app.loadSeriesList();
        SeriesSummary series = app.findSeries(101);
        app.loadChapterList(series);
        // A bare Activity built by Robolectric serves as the caller that opens LoginActivity for
        // that chapter.
        LoginActivity.start(series, app.findChapterById(1003), Robolectric.buildActivity(Activity.class).create().get());
        LoginActivity login = Screens.next();
        fill(login, "reader@example.com", "secret1");
        Screens.click(login, R.id.login_signup);
        return login;
    }

    @Test
    public void afterALockedChapterAPremiumUserGoesOnToTheReaderAndAnyoneElseToTheFreeTrial() {
        // A non-premium account is sent on to FreeTrialActivity after logging in.
        logInForALockedChapter();
        assertEquals(FreeTrialActivity.class.getName(), nextIntent().getComponent().getClassName());

        // Once the account is premium, the same flow starts the reader, with series 101 and
        // chapter 1003 as extras.
        StandIn.makePremium("reader@example.com");
        logInForALockedChapter();
        Intent reader = nextIntent();
        assertEquals(ViewMangaActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(101L, reader.getLongExtra("series_id", 0));
        assertEquals(1003L, reader.getLongExtra("chapter_id", 0));
    }

    @Test
    public void theTypedEmailIsKeptWhenTheLogInScreenIsRecreated() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // The password is left empty; only the email is expected to survive recreation.
        fill(screen.get(), "reader@example.com", "");
        LoginActivity again = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reader@example.com", ((EditText) again.findViewById(R.id.email_name)).getText().toString());
    }
}
