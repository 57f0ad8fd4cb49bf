/*
 * Lets the user request a password reset for an email address. onCreateView builds the view once
 * and keeps it in view. A tap on send checks that the email is non-empty and well formed, checks
 * the network, then runs ForgotPasswordTask while the button is disabled and a progress bar shows,
 * and reports the result in a toast. Touch handlers keep the email field unfocusable until it is
 * touched, and clear focus and the keyboard when a touch lands outside it. Footer links open
 * sign-up or close the activity.
 */
package com.obvovan.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ApiClient;
import com.obvovan.app.BaseFragment;
import com.obvovan.app.MangaApplication;
import com.obvovan.upsell.SignUpActivity;
import com.elbenia.obvovan.R;

public class ForgotPasswordFragment extends BaseFragment {
    private EditText emailEditText;
    private String email;
    private ProgressBar progressBar;
    private TextView sendTv;
    private RelativeLayout send;
    /**
     * Cached root view; later onCreateView calls return it without binding listeners again.
     */
    private View view;

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
            TextView title = (TextView) view.findViewById(R.id.titleText);
            title.setTypeface(MangaApplication.from(getActivity()).getIntroFont());

            RelativeLayout touchInterceptor = (RelativeLayout) view.findViewById(R.id.mainlayout_forgotpassword_activity);
            // Root layout listener that watches every touch down, so a tap anywhere outside the
            // email field dismisses its keyboard.
            touchInterceptor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Rect outRect = new Rect();
                        emailEditText.getGlobalVisibleRect(outRect);

                        // Compares the raw touch point with the field's visible rectangle to
                        // decide whether the touch is outside the field.
                        if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                            if (emailEditText.isFocused()) {
                                emailEditText.clearFocus();
                                // Making the field unfocusable stops it from taking focus again
                                // until the field's own touch listener turns focus back on.
                                emailEditText.setFocusable(false);
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            }
                            // Any validation error on the field is cleared by a touch outside it,
                            // whether or not the field had focus.
                            emailEditText.setError(null);
                        }
                    }
                    // Returning false leaves the event unconsumed, so normal touch handling
                    // continues.
                    return false;
                }
            });

            sendTv = (TextView) view.findViewById(R.id.send_tv);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);


            emailEditText = (EditText) view.findViewById(R.id.email);
            emailEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Focus is turned back on at the moment of touch; returning false lets the
                    // field then handle the tap itself and take focus.
                    emailEditText.setFocusable(true);
                    emailEditText.setFocusableInTouchMode(true);
                    return false;
                }
            });
            // The field starts empty and unfocusable, so the keyboard does not open when the
            // screen appears.
            emailEditText.setText("");
            emailEditText.clearFocus();
            emailEditText.setFocusable(false);

            TextView footerText2 = (TextView) view.findViewById(R.id.footer_text2);
            footerText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), SignUpActivity.class);
                    startActivity(i);
                }
            });
            TextView footerGoBack = (TextView) view.findViewById(R.id.footer_go_back);
            footerGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().finish();
                }
            });

            send = (RelativeLayout) view.findViewById(R.id.send);
            send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send email
                    email = emailEditText.getText().toString();
                    emailEditText.clearFocus();
                    // Dropping focus on send closes the input before validation runs.
                    emailEditText.setFocusable(false);

                    boolean allesIstGoodSoFar = true;

                    if (email.length() == 0) {
                        // invalid email since it's empty
                        allesIstGoodSoFar = false;
                        emailEditText.setError(getResources().getString(R.string.error_email_empty));
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        // invalid email since it's not valid
                        allesIstGoodSoFar = false;
                        emailEditText.setError(getResources().getString(R.string.error_email_invalid));
                    }
                    // The task is only started while the hosting activity is active, since it
                    // needs getActivity as its context.
                    if (allesIstGoodSoFar && isActivityActive()) {
                        if (!ApiClient.isNetworkAvailable(getActivity())) {
                            Toast toast = Toast.makeText(getActivity(), "Network is not available.", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // The button is disabled for the duration of the request to prevent
                            // duplicate submissions, and re-enabled in onResult whatever the
                            // outcome.
                            send.setEnabled(false);
                            sendTv.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.VISIBLE);

                            new MangaApplication.ForgotPasswordTask(getActivity(), email) {

                                @Override
                                public void onResult(boolean isSuccess, String errorString) {
                                    // The button and progress bar are reset before the activity
                                    // check; these views live in the cached view and stay valid
                                    // after the user leaves.
                                    send.setEnabled(true);
                                    sendTv.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    // The user may have left the screen while the task ran.
                                    if (!isActivityActive()) {
                                        return;
                                    }
                                    if (isSuccess) {
                                        Toast.makeText(getActivity(), R.string.password_reset_toast_text, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }.execute();
                        }
                    }
                }
            });
        }
        return view;
    }
}
