package com.obvovan.main;

import android.os.Bundle;

import b.i.a.d_2;
import b.i.a.m;

import app.ui.ForgotPasswordFragment;

import com.elbenia.obvovan.R;

public class ForgotPasswordActivity extends d_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivity);

            // Added on every create, including recreation, alongside whatever fragment the manager
            // restores.
            ForgotPasswordFragment forgotPasswordFragment = ForgotPasswordFragment.newInstance();

            m transaction = h().a();
            transaction.b(R.id.fragmentactivity_frame, forgotPasswordFragment);
            transaction.a();

    }

}
