/*
 * Contact form with email, subject and message fields. The send button and the keyboard action on
 * each field all call send, which checks all three fields together, marks each bad one with an
 * error, then checks the activity and the network, disables the button and starts ContactUsTask.
 * On success a toast is shown and the host activity finishes; on failure the task's message is
 * shown and the form stays filled in. hideKeyboard uses the InputMethodManager fetched in
 * onCreate, so onCreate must run before any send.
 */
package com.obvovan.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovan.api.Network;
import com.obvovan.api.tasks.ContactUsTask;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

public class ContactUsFragment extends BaseFragment {

    private EditText emailEditText;
    private EditText subjectEditText;
    private EditText messageEditText;

    private TextView sendTextView;
    private ProgressBar progressBar;

    private RelativeLayout sendButton;

    private InputMethodManager imm;

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be attached in onCreate, because getActivity is used without a
        // null check.
        imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mMainView = inflater.inflate(R.layout.fragment_contactus, container, false);

        TextView titleText = (TextView)mMainView.findViewById(R.id.titleText);
        titleText.setTypeface(MangaApplication.getApp(getActivity()).getFontTitle());

        emailEditText = (EditText)mMainView.findViewById(R.id.email_name);
        emailEditText.setOnEditorActionListener(userEditTextActionListener);

        subjectEditText = (EditText)mMainView.findViewById(R.id.subject);
        subjectEditText.setOnEditorActionListener(subjectTextActionListener);

        messageEditText = (EditText)mMainView.findViewById(R.id.message);
        messageEditText.setOnEditorActionListener(messageEditTextActionListener);

        sendTextView = (TextView)mMainView.findViewById(R.id.send_tv);

        sendButton = (RelativeLayout)mMainView.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                send();
            }
        });

        progressBar = (ProgressBar)mMainView.findViewById(R.id.progressBar);
        return mMainView;
    }

    /**
     * Hides the keyboard for each field's window token, whichever field held focus.
     */
    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(subjectEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
    }

    private void onSendSuccess() {
        hideKeyboard();
        Toast.makeText(getActivity(), "Your message has been sent.", Toast.LENGTH_SHORT).show();
        // Finishing the host activity closes the form after a successful send.
        getActivity().finish();
    }

    private void send() {
        // Editor actions bypass the button, so a disabled button also stops them.
        if (!sendButton.isEnabled()) return;

        // Each field is read, then loses focus, before validation starts.
        String email = emailEditText.getText().toString();
        emailEditText.clearFocus();

        String subject = subjectEditText.getText().toString();
        subjectEditText.clearFocus();

        String message = messageEditText.getText().toString();
        messageEditText.clearFocus();

        // Stays true only if all three checks pass; the checks don't stop at the first failure, so
        // every bad field shows its error at once.
        boolean doSend = true;

        if (email.length() == 0) {
            doSend = false;
            emailEditText.setError(getResources().getString(R.string.error_email_empty));
        } else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            doSend = false;
            emailEditText.setError(getResources().getString(R.string.error_email_invalid));
        } else {
            // Clears an error left by an earlier failed attempt.
            emailEditText.setError(null);
        }

        if (subject.length() == 0) {
            doSend = false;
            subjectEditText.setError(getResources().getString(R.string.error_subject_empty));
        } else {
            subjectEditText.setError(null);
        }

        if (message.length() == 0) {
            doSend = false;
            messageEditText.setError(getResources().getString(R.string.error_message_empty));
        } else {
            messageEditText.setError(null);
        }

        if (!doSend) return;

        // Stops before any network work when the host activity is finishing or destroyed.
        if (!isActivityActive()) {
            return;
        }

        if (!Network.isNetworkAvailable(getActivity())) {
            // No network currently available
            Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button blocks taps and editor actions that would send the message twice
        // while the task runs.
        sendButton.setEnabled(false);

        sendTextView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        new ContactUsTask(getActivity(), email, subject, message) {
            @Override
            protected void onFinish(boolean isSuccess, String message) {
                // The button and label are restored before the active check, so they reset even if
                // the user has left.
                sendButton.setEnabled(true);
                sendTextView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                // The user may have left the screen while the task ran.
                if (!isActivityActive()) {
                    return;
                }

                if (isSuccess) {
                    onSendSuccess();
                } else {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Enter or Done sends from this field, and Next moves focus to the subject; returning false
     * also lets the system handle the action as usual.
     */
    private TextView.OnEditorActionListener userEditTextActionListener = new TextView.OnEditorActionListener(){
        public boolean onEditorAction (TextView view, int actionId, KeyEvent keyEvent) {
            // Soft keyboard actions often arrive with a null KeyEvent, so the key code is checked
            // only when an event exists.
            if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                send();
            }

            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                subjectEditText.requestFocus();
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener subjectTextActionListener = new TextView.OnEditorActionListener(){
        public boolean onEditorAction (TextView view, int actionId, KeyEvent keyEvent) {
            if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                send();
            }

            // Next moves from the subject to the message field.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                messageEditText.requestFocus();
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener messageEditTextActionListener = new TextView.OnEditorActionListener(){
        public boolean onEditorAction (TextView view, int actionId, KeyEvent keyEvent) {
            if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                send();
            }

            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                // Next from the message field moves focus to the send button rather than sending.
                sendButton.requestFocus();
            }
            return false;
        }
    };
}
