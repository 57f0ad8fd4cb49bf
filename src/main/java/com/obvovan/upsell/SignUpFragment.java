/*
 * Runs the sign-up form: three fields and a button all lead to signup(). That method validates the
 * input, checks the network and starts the application's registration task. When any field gains
 * focus, the form scrolls to the top of the edit area. That offset starts at a fixed fallback and
 * is measured once after the first layout pass. While a request runs, the button is disabled and a
 * progress bar replaces its text. On success an event is tracked and MainActivity restarts as a
 * new task; on failure the task's message appears in a toast.
 */
package com.obvovan.upsell;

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
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;
import com.obvovan.track.GoogleAnalytics;
import com.elbenia.obvovan.R;

public class SignUpFragment extends BaseFragment {
  private EditText emailEditText;
  private EditText passEditText;
  private EditText pass2EditText;
  private View button;
  private View editStart;
  private TextView buttonTextView;
  private ProgressBar progressBar;

  private InputMethodManager imm;

  private ScrollView scrollView;

  /**
   * Scroll offset of the edit area inside the scroll view. It holds the fallback until the layout
   * listener stores the measured value.
   */
  private int emailEditTextYPos;

  /**
   * Fallback scroll offset in pixels, used until the real offset is measured.
   */
  private static final int EMAIL_EDIT_TEXT_Y_POSITION = 200;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fetched once here; hideKeyboard uses it for all three fields.
    imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View mMainView = inflater.inflate(R.layout.fragment_signup, container, false);
    // Set the custom font for the title text
    TextView titleText = (TextView) mMainView.findViewById(R.id.titleText);
    titleText.setTypeface(MangaApplication.from(getActivity()).getIntroFont());

    scrollView = (ScrollView) mMainView.findViewById(R.id.scrollview);
    editStart = mMainView.findViewById(R.id.edit_start);

    emailEditText = (EditText) mMainView.findViewById(R.id.email);
    emailEditText.setOnEditorActionListener(emailEditTextActionListener);

    emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          // The field is read at focus time, so once layout has run the measured offset replaces
          // the fallback.
          scrollView.smoothScrollTo(0, emailEditTextYPos);
        }
      }
    });

    passEditText = (EditText) mMainView.findViewById(R.id.password);
    // Use the default font for the password field
    passEditText.setTypeface(Typeface.DEFAULT);
    passEditText.setOnEditorActionListener(passEditTextActionListener);
    passEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    passEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          scrollView.smoothScrollTo(0, emailEditTextYPos);
        }
      }
    });

    pass2EditText = (EditText) mMainView.findViewById(R.id.password2);
    pass2EditText.setTypeface(Typeface.DEFAULT);
    pass2EditText.setOnEditorActionListener(pass2EditTextActionListener);
    pass2EditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    pass2EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          scrollView.smoothScrollTo(0, emailEditTextYPos);
        }
      }
    });

    buttonTextView = (TextView) mMainView.findViewById(R.id.login_signup_text);
    button = mMainView.findViewById(R.id.login_signup);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hides the keyboard, then takes the same validation and request path as the editor
        // actions.
        hideKeyboard();
        signup();
      }
    });
    progressBar = (ProgressBar) mMainView.findViewById(R.id.progressBar);
    progressBar.setVisibility(View.INVISIBLE);

    // Covers a field gaining focus before the first layout pass finishes.
    emailEditTextYPos = EMAIL_EDIT_TEXT_Y_POSITION;
    ViewTreeObserver vto = editStart.getViewTreeObserver();
    // The listener removes itself on its first call, so the offset is measured only once. The
    // non-deprecated removal method exists only from JELLY_BEAN on.
    if (vto != null) {
      vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            editStart.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          } else {
            // This is deprecated, but is used for support for old versions of android.
            editStart.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }
          int[] editStartLoc = new int[2];
          editStart.getLocationInWindow(editStartLoc);
          int[] parentLoc = new int[2];
          scrollView.getLocationInWindow(parentLoc);
          // Window-y difference between the edit area and the scroll view; for example, an edit
          // area at 540 and a scroll view at 140 give 400.
          emailEditTextYPos = editStartLoc[1] - parentLoc[1];
        }
      });
    }

    return mMainView;
  }

  TextView.OnEditorActionListener emailEditTextActionListener = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Hardware Enter or the Done action submits; Next moves focus to the password field.
      // Returning false leaves the system's default handling of the action in place.
      if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
          || actionId == EditorInfo.IME_ACTION_DONE) {
        signup();
      }
      if (actionId == EditorInfo.IME_ACTION_NEXT) {
        passEditText.requestFocus();
      }
      return false;
    }
  };

  TextView.OnEditorActionListener passEditTextActionListener = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
          || actionId == EditorInfo.IME_ACTION_DONE) {
        signup();
      }
      // Next here moves focus to the confirmation field.
      if (actionId == EditorInfo.IME_ACTION_NEXT) {
        pass2EditText.requestFocus();
      }
      return false;
    }
  };

  TextView.OnEditorActionListener pass2EditTextActionListener = new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // The last field handles only submit, with no Next step.
      if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
          || actionId == EditorInfo.IME_ACTION_DONE) {
        signup();
      }
      return false;
    }
  };

  private void signup() {
    // Enter and Done reach here even while the button is disabled by a running request.
    if (!button.isEnabled()) {
      return;
    }
    String email = emailEditText.getText().toString();
    emailEditText.clearFocus();

    String pass = passEditText.getText().toString();
    passEditText.clearFocus();

    String pass2 = pass2EditText.getText().toString();
    pass2EditText.clearFocus();

    // All three checks run even after one fails, so every bad field shows its error at once. A
    // passing field has any old error cleared with null.
    boolean isError = false;
    if (email.length() == 0) {
      isError = true;
      emailEditText.setError(getResources().getString(R.string.error_email_empty));
    } else {
      emailEditText.setError(null);
    }

    if (pass.length() == 0) {
      isError = true;
      passEditText.setError(getResources().getString(R.string.error_password_empty));
    } else {
      passEditText.setError(null);
    }

    // An empty confirmation matches an empty password, but the empty-password check above still
    // rejects that case.
    if (!pass.contentEquals(pass2)) {
      isError = true;
      pass2EditText.setError(getResources().getString(R.string.error_password_not_match));
    } else {
      pass2EditText.setError(null);
    }

    // Nothing is sent when a check failed or when isActivityActive reports false.
    if (isError || !isActivityActive()) {
      return;
    }

    // With no network, only a toast appears and the button stays enabled.
    if (!ApiClient.isNetworkAvailable(getActivity())) {
      Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable),
          Toast.LENGTH_SHORT).show();
    } else {
      // The button is disabled while the request runs so a second tap cannot start another
      // sign-up; onResult re-enables it on both success and failure.
      button.setEnabled(false);
      buttonTextView.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.VISIBLE);
      // The task receives the first password only; pass2 serves just the match check.
      new MangaApplication.RegisterTask(getActivity(), email, pass) {
        @Override
        public void onResult(boolean isSuccess, String message) {
          // Button, text and spinner are restored before branching, so both outcomes leave the
          // form usable again.
          button.setEnabled(true);
          buttonTextView.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.INVISIBLE);
          if (isSuccess) {
            GoogleAnalytics.trackEvent(getActivity(), GoogleAnalytics.CATEGORY_USER,
                GoogleAnalytics.ACTION_SIGN_UP);
            onSignupSuccess();
          } else {
            // On failure, the message passed back by the task is shown as is.
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
          }
        }
      }.execute();
    }
  }

  /**
   * Asks the input method to hide the keyboard for each field's window token. It relies on imm
   * from onCreate and the fields from onCreateView.
   */
  void hideKeyboard() {
    imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(passEditText.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(pass2EditText.getWindowToken(), 0);
  }

  void onSignupSuccess() {
    hideKeyboard();
    Intent intent = new Intent(getActivity(), MainActivity.class);
    // NEW_TASK with CLEAR_TOP brings MainActivity to the top and drops activities above it. The
    // hosting activity is finished, so Back does not return to this form.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    getActivity().finish();
    startActivity(intent);
  }
}
