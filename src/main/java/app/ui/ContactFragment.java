/*
 * Collects an email address, subject and message, checks them and sends them through a background
 * task, then closes the activity on success. Each field's editor action submits on Done or Enter.
 * On Next it moves focus along email, subject, message and the send button. submitMessage marks
 * every invalid field at once, then disables the send button and shows a spinner until the task's
 * onComplete restores them, which also blocks a second send meanwhile. onCreate must run before
 * hideKeyboard, since it sets the input method manager.
 */
package app.ui;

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

import app.api.ApiClient;
import app.library.tasks.ResolveUrlTask;
import app.base.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

public class ContactFragment extends BaseFragment  {

    public InputMethodManager inputManager = null;

    public EditText emailField = null;
    public EditText subjectField = null;
    public EditText messageField = null;
    public TextView sendLabel = null;
    public RelativeLayout sendButton = null;
    public ProgressBar progress = null;

    /**
     * Returning false leaves the action unconsumed, so the platform's default handling still runs
     * after submitting or moving focus.
     */
    public TextView.OnEditorActionListener emailActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                submitMessage();
            }

            if(actionId == EditorInfo.IME_ACTION_NEXT)
            {
                // Next on the email field hands focus to the subject field.
                subjectField.requestFocus();
            }

            return false;
        }   // end onEditorAction
    };

    public TextView.OnEditorActionListener subjectActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE) {
            submitMessage();
        }

        if(actionId == EditorInfo.IME_ACTION_NEXT)
        {
            messageField.requestFocus();
        }

        return false;
    }   // end onEditorAction
    };

    public TextView.OnEditorActionListener messageActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                || actionId == EditorInfo.IME_ACTION_DONE) {
            submitMessage();
        }

        if(actionId == EditorInfo.IME_ACTION_NEXT)
        {
            // Next on the message field moves focus to the send button, the last stop in the
            // chain.
            sendButton.requestFocus();
        }

        return false;
    }   // end onEditorAction
    };

    public static ContactFragment newInstance()
    {
        return new ContactFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Fetched once here and used by hideKeyboard.
        inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_contactus, container, false);
       TextView title = (TextView)rootView.findViewById(R.id.titleText);
        title.setTypeface(MangaApplication.from(getActivity()).getIntroFont());
        emailField = (EditText) rootView.findViewById(R.id.email_name);
        emailField.setOnEditorActionListener(emailActionListener);
        subjectField = (EditText) rootView.findViewById(R.id.subject);
        subjectField.setOnEditorActionListener(subjectActionListener);
        messageField = (EditText) rootView.findViewById(R.id.message);
        messageField.setOnEditorActionListener(messageActionListener);
        sendLabel = (TextView) rootView.findViewById(R.id.send_tv);

        sendButton = (RelativeLayout) rootView.findViewById(R.id.send);
        // A tap hides the keyboard first and then submits; editor actions submit without hiding
        // it.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                submitMessage();
            }   // end onClick
        });

        progress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        return rootView;
    }

    public final void hideKeyboard()
    {
        // Each call hides the soft keyboard for the window holding that field, whichever field had
        // focus.
        inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(subjectField.getWindowToken(), 0);
        inputManager.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
    }

    public final void onSendSuccess()
    {
        hideKeyboard();
        Toast.makeText(getActivity(), "Your message has been sent.", Toast.LENGTH_SHORT).show();
        // Finishing the activity closes the form after the confirmation toast has been queued.
        getActivity().finish();
    }

    public final void submitMessage()
    {
        // All three values are read and their focus cleared before any check, so every field is
        // validated on each call.
        String email = emailField.getText().toString();
        emailField.clearFocus();
        String subject = subjectField.getText().toString();
        subjectField.clearFocus();
        String message = messageField.getText().toString();
        messageField.clearFocus();
        boolean success = true;

        // Example: an empty subject with a valid email and message sets only the subject error,
        // success becomes false, and the method returns below without starting a request.
        if(email.length() == 0)
        {
            emailField.setError(getResources().getString(R.string.error_email_empty));
            success = false;
        }
        else
        {
            // A non-empty address must match the platform's EMAIL_ADDRESS pattern; a match clears
            // any earlier error.
            if(Patterns.EMAIL_ADDRESS.matcher(email).matches())
            {
                emailField.setError(null);
            }
            else
            {
                emailField.setError(getResources().getString(R.string.error_email_invalid));
                success = false;
            }   // end if
        }   // end if

        if(subject.length() == 0)
        {
            subjectField.setError(getResources().getString(R.string.error_subject_empty));
            success = false;
        }
        else
        {
            // Errors are cleared per field, so fixing one field removes only its own marker.
            subjectField.setError(null);
        }

        if(message.length() == 0)
        {
            messageField.setError(getResources().getString(R.string.error_message_empty));
            success = false;
        }
        else
        {
            messageField.setError(null);
        }   // end if

        // Stops when any field failed, the fragment is no longer active or a send is still running
        // (an editor action does not pass through the disabled button). No request starts.
        if(!success || !isActive() || !sendButton.isEnabled())
        {
            return;
        }   // end if

        // No request starts without a network; the form stays editable and the button stays
        // enabled.
        if (!ApiClient.isNetworkAvailable(getActivity()))
        {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        // The isEnabled check above relies on this to reject repeated submits until onComplete
        // runs.
        sendButton.setEnabled(false);
        sendLabel.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);

        new ResolveUrlTask(getActivity(), email, subject, message)
        {
            @Override
            public void onComplete(boolean success, String errorMessage) {

                // The controls are restored on both outcomes, before the success path finishes the
                // activity.
                sendButton.setEnabled(true);
                sendLabel.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);

                if(success) {
                    onSendSuccess();
                }
                else
                {
                    // On failure the form keeps its contents and the task's error message is
                    // shown.
                    Toast.makeText(ContactFragment.this.getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }   // end onComplete

        }.execute();
    }

}
