/*
 * Signs the user in with an email or username and a password. onCreate reads the screen title,
 * header text, an optional series and a chapter id from the arguments. login(), started by the
 * button or by Enter/Done in either field, checks that both fields are filled and that the network
 * is available, then runs LoginTask while the button is disabled. On success with no series,
 * MainActivity is started again with the existing stack cleared. With a series, the series details
 * are loaded first, then the chapter reader opens for premium users or the free trial page opens
 * for others.
 */
package com.obvovan.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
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

import com.obvovan.api.ChapterItem;
import com.obvovan.api.Network;
import com.obvovan.api.SeriesItem;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.misc.BackAble;
import com.obvovan.track.GoogleAnalytics;
import com.obvovan.upsell.FreeTrialActivity;
import com.obvovan.upsell.SignUpActivity;
import com.obvovan.viewmanga.ViewMangaActivity;
import com.elbenia.obvovan.R;

public class LoginFragment extends BaseFragment implements BackAble {
    private EditText emailUsernameEditText;
    private EditText passwordEditText;
    private TextView loginTextView;
    private RelativeLayout loginButton;
    private ProgressBar progressBar;
    private String title;
    private String header;
    private SeriesItem seriesItem;
    private long chapterId;
    private InputMethodManager imm;

    /**
     * A null seriesitem means a plain login that ends on the main screen; chapterId is only used
     * when a series is given.
     */
    public static LoginFragment newInstance(String title, String header, SeriesItem seriesitem, long chapterId) {
        LoginFragment frag = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("header", header);
        args.putParcelable("series_item", seriesitem);
        args.putLong("chapter_id", chapterId);
        frag.setArguments(args);
        return (frag);
    }

    public String getTitle() {
        return (title);
    }

    /**
     * Enter or the Done action submits; returning false leaves the default editor handling in
     * place.
     */
    private TextView.OnEditorActionListener passEditTextActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                login();
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener userEditTextActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                login();
            }
            // Next moves focus to the password field explicitly.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordEditText.requestFocus();
            }
            return false;
        }
    };

    private void login() {
        // Editor actions bypass the button, so a disabled button also stops them.
        if (!loginButton.isEnabled()) return;

        String emailUsername = emailUsernameEditText.getText().toString();
        emailUsernameEditText.clearFocus();
        String password = passwordEditText.getText().toString();
        passwordEditText.clearFocus();
        boolean allesIstGoodSoFar = true;

        // Both fields are checked on their own, so a submit with both fields empty shows both
        // errors at once.
        if (emailUsername.length() == 0) {
            // invalid email/username since it's empty
            allesIstGoodSoFar = false;
            emailUsernameEditText.setError(getResources().getString(R.string.error_email_empty));
        } else {
            // valid email/username
            emailUsernameEditText.setError(null);
        }

        if (password.length() == 0) {
            allesIstGoodSoFar = false;
            passwordEditText.setError(getResources().getString(R.string.error_password_empty));
        } else {
            // valid password
            passwordEditText.setError(null);
        }

        // Nothing is sent unless both fields passed; invalid input only sets the field errors.
        if (allesIstGoodSoFar) {
            if (isActivityActive()) {
                if (!Network.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_network_unavailable), Toast.LENGTH_SHORT).show();
                } else {
                    // The button stays disabled until onFinish, blocking a second request (by tap
                    // or editor action) while one is pending.
                    loginButton.setEnabled(false);
                    loginTextView.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    new MangaApplication.LoginTask(getActivity(), emailUsername, password) {
                        /***
                         * async task to login
                         */
                        @Override
                        protected void onFinish(boolean isSuccess, String errorString) {
                            // The button is reset before the activity check so it is usable again
                            // if the view still exists.
                            loginButton.setEnabled(true);
                            loginTextView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            // The user may have left the screen while the task ran.
                            if (!isActivityActive()) {
                                return;
                            }
                            if (isSuccess) {
                                GoogleAnalytics.trackEvent(getActivity(), "user", "login");
                                loginSuccess();
                            } else {
                                Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The input method manager is taken in onCreate, which needs the fragment to be attached
        // to an activity.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        title = getArguments().getString("title");
        header = getArguments().getString("header");
        seriesItem = getArguments().getParcelable("series_item");
        chapterId = getArguments().getLong("chapter_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the other screens, a fresh view is inflated on every call and all fields are
        // bound again.
        View mainView = inflater.inflate(R.layout.fragment_login, container, false);
        TextView title = (TextView) mainView.findViewById(R.id.titleText);
        title.setText(this.title);
        title.setTypeface(MangaApplication.getApp(getActivity()).getFontTitle());

        emailUsernameEditText = (EditText) mainView.findViewById(R.id.email_name);
        emailUsernameEditText.setOnEditorActionListener(userEditTextActionListener);
        emailUsernameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        passwordEditText = (EditText) mainView.findViewById(R.id.password);
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setOnEditorActionListener(passEditTextActionListener);
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The password transformation masks typed characters in addition to the password input
        // type.
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        loginTextView = (TextView) mainView.findViewById(R.id.login_signup_text);
        loginButton = (RelativeLayout) mainView.findViewById(R.id.login_signup);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                login();
            }
        });

        progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        // Both the login footer and the forgot-password footer link open ForgotPasswordActivity.
        View footer = mainView.findViewById(R.id.login_footer);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ForgotPasswordActivity.class);
                startActivity(i);
            }
        });
        emailUsernameEditText.setHint(R.string.email_username);

        TextView headerText = (TextView) mainView.findViewById(R.id.header_text);
        headerText.setText(header);

        TextView footerText2 = (TextView) mainView.findViewById(R.id.footer_text2);
        footerText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SignUpActivity.class));
            }
        });
        TextView footerForgotPassword = (TextView) mainView.findViewById(R.id.footer_forgot_password);
        footerForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ForgotPasswordActivity.class));
            }
        });

        return mainView;
    }

    private void hideKeyboard() {
        // Both fields are hidden from the keyboard by window token, since either one may hold
        // focus.
        imm.hideSoftInputFromWindow(emailUsernameEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    private void loginSuccess() {
        hideKeyboard();
        if (seriesItem == null) {
            Intent intent = new Intent(getActivity(), MainActivity.class);
            // NEW_TASK together with CLEAR_TOP makes the new MainActivity replace any instance
            // already in the task along with every activity above it; the login activity is
            // finished first.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().finish();
            startActivity(intent);
        } else {
            /***
             * Let's get extra information that we need
             */
            new MangaApplication.ReadSeriesDetailTask(getActivity(), seriesItem, true) {
                @Override
                protected void onFinish(boolean isSuccess) {
                    // The user may have left the screen while the task ran.
                    if (!isActivityActive()) {
                        return;
                    }
                    if (isSuccess) {
                        if (MangaApplication.getApp(getActivity()).isPremium()) {
                            // The chapter comes from the application's current series data, found
                            // by the chapter id passed into newInstance.
                            ChapterItem chapterItem = MangaApplication.getApp(getActivity()).getCurrentChapterItemFromId(LoginFragment.this.chapterId);
                            Intent i = new Intent(getActivity(), ViewMangaActivity.class);
                            i.putExtra("chapter_id", chapterItem.getChapterId());
                            // A last read page of 0 is left out, so the reader starts at its
                            // default page; for example, a saved page of 5 is passed as page_num
                            // 5.
                            if (chapterItem.getLastReadPage() != 0) {
                                i.putExtra("page_num", chapterItem.getLastReadPage());
                            }

                            /* track chapter views by series */
                            GoogleAnalytics.trackEvent(getActivity(), "manga", "manga_view", LoginFragment.this.seriesItem.localeName, LoginFragment.this.seriesItem.publisherSlug, (int) chapterItem.getChapterNum());
                            startActivity(i);
                            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        } else {
                            //show the free trial page
                            Intent i = new Intent(getActivity(), FreeTrialActivity.class);
                            startActivity(i);
                        }
                    } else {
                        // If the details fail to load, the login activity is closed with no error
                        // shown.
                        getActivity().finish();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onBack(Activity activity) {
        activity.finish();
    }
}
