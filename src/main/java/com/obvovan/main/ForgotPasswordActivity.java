/*
 * Shows the password reset screen: it sets the shared single-frame layout and, on a fresh start,
 * puts a new ForgotPasswordFragment into that frame, so the screen's behavior lives in the
 * fragment.
 */
package com.obvovan.main;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ui.ForgotPasswordFragment;

import com.elbenia.obvovan.R;

public class ForgotPasswordActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivity);

        // Added on the first create only; on recreation the manager restores the fragment.
        if (savedInstanceState == null) {
            ForgotPasswordFragment forgotPasswordFragment = ForgotPasswordFragment.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentactivity_frame, forgotPasswordFragment);
            transaction.commit();
        }

    }

}
