package com.obvovan.main;

import android.os.Bundle;

import b.i.a.d_2;
import b.i.a.m;

import app.ui.ContactFragment;

import com.elbenia.obvovan.R;

public class ContactUsActivity extends d_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivity);

        // Added on every create with no savedInstanceState check, so recreation adds a new
        // fragment in addition to the restored one.
        ContactFragment contactFragment = ContactFragment.newInstance();

        m transaction = h().a();
        transaction.b(R.id.fragmentactivity_frame, contactFragment);
        transaction.a();

    }

}
