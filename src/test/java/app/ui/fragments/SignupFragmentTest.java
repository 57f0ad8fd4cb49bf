/*
 * Tests the sign-up screen: a full path from onboarding to the main screen, and the form's checks.
 * The first test starts at onboarding, fills the form, and passes the sign-up result back to
 * onboarding by hand. It then checks the app's session, terms acceptance and the server's stored
 * user. The second test checks field errors for empty and mismatched input, then a refusal from
 * the server for an email already taken.
 */
package app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;
import com.obvovan.onboarding.OnboardingActivity;
import com.obvovan.upsell.SignUpActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sign-up screen (SignUpActivity with SignupFragment). */
@RunWith(RobolectricTestRunner.class)
public class SignupFragmentTest {
    /**
     * Set in setUp after each server reset; used to read the login and terms state after sign-up.
     */
    private MangaApplication app;

    @Before
    public void setUp() {
        StandIn.reset();
        app = (MangaApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Fills all three fields; the last one is the repeated password that must match the second.
     */
    private static void fill(Activity screen, String email, String password, String again) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.password2)).setText(again);
    }

    /**
     * Returns the error set on the field, or null when the field has none.
     */
    private static CharSequence error(Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    @Test
    public void signUpFromOnboardingCreatesTheAccountAndOpensTheMainScreen() throws Exception {
        OnboardingActivity onboarding = Screens.launch(OnboardingActivity.class);
        Screens.click(onboarding, R.id.create_account);
        // Peeking leaves the intent queued, so Screens.next below still finds and starts it; the
        // kept intent is needed to hand the result back.
        Intent asked = shadowOf(onboarding).peekNextStartedActivityForResult().intent;
        SignUpActivity signUp = Screens.next();
        fill(signUp, "new@example.com", "secret1", "secret1");
        Screens.click(signUp, R.id.login_signup);

        MainActivity main = Screens.next();
        // Sign-up reports RESULT_OK to its caller as well as opening the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // Robolectric does not pass the result back by itself, so the test feeds it to onboarding,
        // which then finishes.
        shadowOf(onboarding).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(onboarding.isFinishing());
        assertTrue(app.getTermsStore().isAccepted());
        assertTrue(app.isLoggedIn());
        JSONObject state = StandIn.state();
        // After a reset the new account is the server's only user, so it sits at index 0.
        assertEquals("new@example.com", state.getJSONArray("users").getJSONObject(0).getString("email"));
        // Exactly one session shows that sign-up also logged the user in.
        assertEquals(1, state.getInt("sessions"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void theFormMarksEmptyFieldsAndPasswordsThatDifferAndShowsARefusal() throws Exception {
        SignUpActivity signUp = Screens.launch(SignUpActivity.class);
        Screens.click(signUp, R.id.login_signup);
        assertEquals("Please enter your email.", error(signUp, R.id.email).toString());
        assertEquals("Please enter your password.", error(signUp, R.id.password).toString());
        // A blank repeat field gets no error of its own; only email and password are marked when
        // empty.
        assertNull(error(signUp, R.id.password2));

        fill(signUp, "new@example.com", "secret1", "secret2");
        Screens.click(signUp, R.id.login_signup);
        // Refilling clears the earlier email error; only the mismatch is marked.
        assertNull(error(signUp, R.id.email));
        assertEquals("Passwords do not match.", error(signUp, R.id.password2).toString());
        // No user exists yet, so the mismatch was caught before any request was sent.
        assertEquals(0, StandIn.state().getJSONArray("users").length());

        // The email is registered with another password first, so the next submit passes local
        // checks but the server refuses it.
        StandIn.signUp("new@example.com", "other");
        fill(signUp, "new@example.com", "secret1", "secret1");
        Screens.click(signUp, R.id.login_signup);
        // The refusal arrives from a background request, so the toast is waited for rather than
        // checked at once.
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An account with this email already exists.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.isLoggedIn());
        assertFalse(signUp.isFinishing());
    }
}
