/*
 * Shows a sign-up form with email, password and confirmation fields and registers the account
 * through MangaApplication.RegisterTask. The Done or Enter key on any field, or the sign-up
 * button, calls submitForm. submitForm checks the fields, the network and isActive() before
 * starting the task, and shows a progress bar in place of the button text while it runs. On
 * success the terms are accepted and MainActivity replaces the hosting activity; on failure the
 * error text is toasted. Focusing any field scrolls the form by scrollOffset, which is measured
 * once the layout is first drawn.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ApiClient;
import app.base.BaseFragment;

import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;
import com.elbenia.obvovan.R;

public class SignupFragment extends BaseFragment {

    /**
     * Marks where the form starts; its position sets scrollOffset.
     */
    public View startView;
    /**
     * Scroll position that brings startView to the top of scrollView; all three focus listeners
     * use it.
     */
    public int scrollOffset;
    public ScrollView scrollView;

    public EditText emailField;
    public EditText passwordField;
    public EditText confirmField;
    public TextView signupText;
    public View signupButton;
    public ProgressBar progressBar;
    /**
     * Set in onCreate; hideKeyboard needs it.
     */
    public InputMethodManager inputMethodManager;

    public TextView.OnEditorActionListener emailEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // Either an Enter key event or the Done action submits the form.
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                submitForm();
            }

            // Next moves focus to the password field explicitly.
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    passwordField.requestFocus();
                    break;
            }
            // Returning false leaves the event unconsumed, so the system's default handling for
            // the action still runs.
            return false;
        }
    };

    public TextView.OnEditorActionListener passwordEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                submitForm();
            }

            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                    confirmField.requestFocus();
                    break;
            }
            return false;
        }
    };

    public TextView.OnEditorActionListener confirmEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // The confirmation field has no Next step; only Enter or Done acts.
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                submitForm();
            }
            return false;
        }
    };

    /**
     * Hides the soft keyboard for each field's window token; inputMethodManager must already be
     * set by onCreate.
     */
    public void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        inputMethodManager.hideSoftInputFromWindow(confirmField.getWindowToken(), 0);
    }

    public void onSignupSuccess() {
        hideKeyboard();
        // Terms are marked accepted only after a successful sign-up.
        MangaApplication.getInstance().getTermsStore().acceptTerms();
        // The result is set before finish so the activity that started this one receives
        // RESULT_OK.
        getActivity().setResult(Activity.RESULT_OK);

        Intent mainActivity = new Intent(getActivity(), MainActivity.class);
        // NEW_TASK with CLEAR_TOP makes MainActivity the top of its task, closing any activities
        // above an existing instance.
        mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().finish();
        startActivity(mainActivity);
    }

    /**
     * Every check runs even after one fails, so a single press marks all bad fields at once and
     * clears errors from fields that are now correct.
     */
    public final void submitForm() {
        boolean formOk = true;

        final String email = emailField.getText().toString();
        emailField.clearFocus();

        final String pass = passwordField.getText().toString();
        passwordField.clearFocus();

        final String pass2 = confirmField.getText().toString();
        confirmField.clearFocus();

        if(email.length() == 0) {
            emailField.setError(getResources().getString(R.string.error_email_empty));
            formOk = false;
        } else {
            emailField.setError(null);
        }

        if(pass.length() == 0) {
            passwordField.setError(getResources().getString(R.string.error_password_empty));
            formOk = false;
        } else {
            passwordField.setError(null);
        }

        // Exact character match: "abc" against "abc " fails. Two empty fields match here, but the
        // empty-password check above has already failed the form.
        if(!pass.contentEquals(pass2)) {
            confirmField.setError(getResources().getString(R.string.error_password_not_match));
            formOk = false;
        } else {
            confirmField.setError(null);
        }

        // Invalid input or an inactive fragment stops here, before the network check or any
        // request.
        if(!formOk || !isActive())
            return;

        if (!ApiClient.isNetworkAvailable(getActivity())) {
            // With no network the user only sees a toast; the button has not been disabled yet, so
            // the form stays usable.
            Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled while the request runs, which stops repeat submissions.
        // onResult enables it again whether the request succeeded or failed.
        signupButton.setEnabled(false);
        signupText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // The sign-up form sends the email and password through RegisterTask.
        new MangaApplication.RegisterTask(getActivity(), email, pass) {
            @Override
            public void onResult(boolean success, String errorDetails) {
                // The UI is restored first, so the button works again before the success path
                // leaves this screen or the error toast shows.
                signupButton.setEnabled(true);
                signupText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                if (success)
                    onSignupSuccess();
                else
                    Toast.makeText(SignupFragment.this.getActivity(), errorDetails, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because hideKeyboard, called from the button's click listener, relies on
        // it.
        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);

        final TextView titleText = (TextView)view.findViewById(R.id.titleText);
        titleText.setTypeface(MangaApplication.from(getActivity()).getIntroFont());

        scrollView = (ScrollView) view.findViewById(R.id.scrollview);

        startView = view.findViewById(R.id.edit_start);
        emailField = (EditText)view.findViewById(R.id.email);
        emailField.setOnEditorActionListener(emailEditorListener);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // All three fields scroll to the same offset, keeping the top of the form in
                    // view while typing.
                    scrollView.smoothScrollTo(0, scrollOffset);
                }
            }
        });

        passwordField = (EditText)view.findViewById(R.id.password);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setOnEditorActionListener(passwordEditorListener);
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.smoothScrollTo(0, scrollOffset);
                }
            }
        });

        confirmField = (EditText)view.findViewById(R.id.password2);
        confirmField.setTypeface(Typeface.DEFAULT);
        confirmField.setOnEditorActionListener(confirmEditorListener);
        confirmField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    scrollView.smoothScrollTo(0, scrollOffset);
                }
            }
        });

        signupText = (TextView)view.findViewById(R.id.login_signup_text);
        signupButton = view.findViewById(R.id.login_signup);
        // The button hides the keyboard before submitForm runs; the Done and Enter paths submit
        // without hiding it.
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                submitForm();
            }
        });

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // Hidden until a request starts; submitForm shows it and onResult hides it again.
        progressBar.setVisibility(View.INVISIBLE);

        // Default offset, replaced by the measured position of the first field once laid out
        scrollOffset = 200;
        ViewTreeObserver vto = startView.getViewTreeObserver();
        // The listener is only added when a ViewTreeObserver is returned; otherwise scrollOffset
        // stays at 200.
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener is removed on its first callback so the offset is measured
                    // once; before Jelly Bean the older method name is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        startView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        startView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int[] firstCoords = new int[2];
                    startView.getLocationInWindow(firstCoords);
                    int[] scrollCoords = new int[2];
                    scrollView.getLocationInWindow(scrollCoords);
                    // Both positions are in window coordinates, so the difference is the start
                    // view's distance below the scroll view's top; for example 560 - 160 = 400.
                    scrollOffset = firstCoords[1] - scrollCoords[1];
                }
            });
        }
        return view;
    }

}
