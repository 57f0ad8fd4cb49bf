/*
 * Drives the contact screen as a user would. Each test reaches ContactUsActivity, mostly through
 * the Settings tab, fills its three fields and sends by button or keyboard action. It then checks
 * field errors, toasts and the "contacts" array in StandIn's JSON state. The contact field is set
 * by openFromSettings or directly by a test, and field and fill read it, so it must be assigned
 * before they are used.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.main.ContactUsActivity;
import com.obvovan.main.MainActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The contact screen, opened from the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {
    /**
     * The screen under test; the recreation test reassigns it to the new instance so later lookups
     * read that one.
     */
    private ContactUsActivity contact;

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with an empty contacts array, which the zero
        // and one counts rely on.
        StandIn.reset();
    }

    /**
     * Reaches the screen by tapping the contact row on MainActivity's Settings tab rather than
     * launching it, so that path is exercised too; Screens.next returns the activity the tap
     * started.
     */
    private ContactUsActivity openFromSettings() {
        MainActivity main = SettingsFragmentTest.settingsTab();
        SettingsFragmentTest.click(main, R.id.contactus_layout);
        contact = Screens.next();
        return contact;
    }

    private EditText field(int id) {
        // Looks the view up in the current contact instance, so after a recreate it reads the new
        // instance's fields.
        return (EditText) contact.findViewById(id);
    }

    /**
     * Sets all three fields in one step; an empty string leaves that field empty.
     */
    private void fill(String email, String subject, String message) {
        field(R.id.email_name).setText(email);
        field(R.id.subject).setText(subject);
        field(R.id.message).setText(message);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aMessageWithABadEmailIsHeldThenSentWithAGoodOne() throws Exception {
        openFromSettings();
        fill("reader@", "Missing page", "Chapter 2 shows a blank page.");
        // "reader@" has no domain, so sending is refused locally: only the email field gets an
        // error and the contacts array stays empty.
        SettingsFragmentTest.click(contact, R.id.send);
        // Saves a rendered image of the error state; the NATIVE graphics mode makes Robolectric
        // draw real pixels.
        Screens.png(contact, new File("target/contact-bad-email.png"));
        assertEquals("Invalid email address.", field(R.id.email_name).getError().toString());
        assertNull(field(R.id.subject).getError());
        assertEquals(0, StandIn.state().getJSONArray("contacts").length());

        // Only the email is corrected; subject and message keep their earlier text, so the stored
        // message shows they survived the refused send.
        field(R.id.email_name).setText("reader@example.com");
        SettingsFragmentTest.click(contact, R.id.send);
        // A successful send finishes the activity, so waiting for that ensures the request
        // completed before the toast and state are read.
        StandIn.waitFor(() -> contact.isFinishing());
        assertEquals("Your message has been sent.", ShadowToast.getTextOfLatestToast());
        JSONArray sent = StandIn.state().getJSONArray("contacts");
        assertEquals(1, sent.length());
        JSONObject message = sent.getJSONObject(0);
        assertEquals("reader@example.com", message.getString("email"));
        assertEquals("Missing page", message.getString("subject"));
        assertEquals("Chapter 2 shows a blank page.", message.getString("message"));
    }

    @Test
    public void emptyFieldsEachShowTheirErrorAndOfflineNothingIsSent() throws Exception {
        openFromSettings();
        // With all three fields empty, each one shows its own error at once, not only the first.
        SettingsFragmentTest.click(contact, R.id.send);
        assertEquals("Please enter your email.", field(R.id.email_name).getError().toString());
        assertEquals("Please enter a subject.", field(R.id.subject).getError().toString());
        assertEquals("Please enter a message.", field(R.id.message).getError().toString());

        ConnectivityManager connectivity = (ConnectivityManager) contact.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the default network inactive, so the screen's connectivity check fails before any
        // request is made.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        fill("reader@example.com", "Hello", "Hi");
        SettingsFragmentTest.click(contact, R.id.send);
        // The input is valid this time, so the email error is cleared and the only failure shown
        // is the network toast.
        assertNull(field(R.id.email_name).getError());
        assertEquals("Network is not available.", ShadowToast.getTextOfLatestToast());
        // The send button is left enabled so the user can try again once online.
        assertTrue(contact.findViewById(R.id.send).isEnabled());
        assertEquals(0, StandIn.state().getJSONArray("contacts").length());
    }

    @Test
    public void nextMovesFromEmailToSubjectToMessageToSendAndDoneSends() throws Exception {
        openFromSettings();
        fill("next@example.com", "Keys", "Sent with the Done key.");
        // Each IME_ACTION_NEXT moves focus one step: email, subject, message, then the send
        // button.
        field(R.id.email_name).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(field(R.id.subject).hasFocus());
        field(R.id.subject).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(field(R.id.message).hasFocus());
        field(R.id.message).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertTrue(contact.findViewById(R.id.send).hasFocus());

        // DONE on the message field sends just as tapping the send button does.
        field(R.id.message).onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandIn.waitFor(() -> contact.isFinishing());
        assertEquals("Sent with the Done key.", StandIn.state().getJSONArray("contacts").getJSONObject(0).getString("message"));
    }

    @Test
    public void theTypedMessageIsKeptWhenTheScreenIsRecreated() {
        // Built through a controller instead of the Settings tab so that it can be recreated, as
        // on a configuration change.
        ActivityController<ContactUsActivity> screen = Robolectric.buildActivity(ContactUsActivity.class).setup();
        contact = screen.get();
        fill("reader@example.com", "Hello", "Hi");
        // recreate replaces the activity with a new instance restored from saved state; contact
        // must point at it for field to work.
        contact = screen.recreate().get();
        // Runs pending main-looper work so restored text is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", field(R.id.subject).getText().toString());
        assertEquals("Hi", field(R.id.message).getText().toString());
    }

    @Test
    public void doneAgainWhileTheMessageIsSendingSendsItOnce() throws Exception {
        contact = Screens.launch(ContactUsActivity.class);
        fill("twice@example.com", "Keys", "Done pressed twice.");
        // Two DONE presses in a row, the second before the first send can finish.
        field(R.id.message).onEditorAction(EditorInfo.IME_ACTION_DONE);
        field(R.id.message).onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandIn.waitFor(() -> contact.isFinishing());
        // Lets two more seconds of wall time pass after finishing, so a duplicate request would
        // have time to reach the contacts array before it is counted.
        long end = System.currentTimeMillis() + 2000;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, StandIn.state().getJSONArray("contacts").length());
    }
}
