/*
 * Tests the forgotten-password screen against StandIn, where one account exists from setUp. send
 * fills the email, taps send and returns the field's error, or null when there is none. Local
 * checks show field errors and make no request. Requests that StandIn accepts or refuses end in a
 * toast and are recorded in its "forgot_password" array. Further tests cover the footer links and
 * keeping the email across recreation.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.main.ForgotPasswordActivity;
import com.obvovan.main.LoginActivity;
import com.obvovan.upsell.SignUpActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The forgotten-password screen (ForgotPasswordActivity with ForgotPasswordFragment). */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordFragmentTest {

    @Before
    public void setUp() {
        StandIn.reset();
        // The account a reset can be asked for; any other address is unknown to StandIn.
        StandIn.signUp("reader@example.com", "secret1");
    }

    private static EditText email(Activity screen) {
        return screen.findViewById(R.id.email);
    }

    private static String send(Activity screen, String address) {
        // Clears the last toast first, so a later wait for a toast sees only one caused by this
        // send.
        ShadowToast.reset();
        email(screen).setText(address);
        Screens.click(screen, R.id.send);
        // Returns the error text, or null when the field has none.
        return email(screen).getError() == null ? null : email(screen).getError().toString();
    }

    @Test
    public void aResetAskedFromTheLogInScreenIsSentAndConfirmed() throws Exception {
        LoginActivity login = Screens.launch(LoginActivity.class);
        // The login screen's footer link opens the forgotten-password screen, which Screens.next
        // returns.
        Screens.click(login, R.id.footer_forgot_password);
        ForgotPasswordActivity forgot = Screens.next();
        send(forgot, "reader@example.com");
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("A password reset email has been sent.", ShadowToast.getTextOfLatestToast());
        JSONArray asked = StandIn.state().getJSONArray("forgot_password");
        assertEquals("reader@example.com", asked.getJSONObject(0).getString("email"));
    }

    @Test
    public void theEmailIsCheckedAndAnUnknownOneShowsTheStandInsMessage() throws Exception {
        ForgotPasswordActivity forgot = Screens.launch(ForgotPasswordActivity.class);
        // An empty field and an address without "@" are each refused with a field error, and
        // forgot_password stays empty, so no request was made.
        assertEquals("Please enter your email.", send(forgot, ""));
        assertEquals("Invalid email address.", send(forgot, "reader.example.com"));
        assertEquals(0, StandIn.state().getJSONArray("forgot_password").length());

        // A well-formed unknown address does reach StandIn, which refuses it; its message is shown
        // as a toast and nothing is recorded.
        send(forgot, "nobody@example.com");
        StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No account with this email.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, StandIn.state().getJSONArray("forgot_password").length());
    }

    @Test
    public void itsLinksOpenSignUpAndGoBack() {
        ForgotPasswordActivity forgot = Screens.launch(ForgotPasswordActivity.class);
        // footer_text2 starts SignUpActivity; footer_go_back finishes this screen.
        Screens.click(forgot, R.id.footer_text2);
        assertTrue(Screens.next() instanceof SignUpActivity);
        Screens.click(forgot, R.id.footer_go_back);
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void theEnteredEmailIsKeptWhenTheScreenIsRecreated() {
        ActivityController<ForgotPasswordActivity> screen = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
        email(screen.get()).setText("reader@example.com");
        // Recreates the activity from saved state; the looper is run so the restored text is in
        // place before it is read.
        ForgotPasswordActivity again = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reader@example.com", email(again).getText().toString());
    }
}
