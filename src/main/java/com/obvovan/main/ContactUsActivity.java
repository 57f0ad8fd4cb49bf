/*
 * Shows the contact screen: it sets the shared single-frame layout and, on a fresh start, puts a
 * new ContactFragment into that frame, so the screen's behavior lives in the fragment.
 */
package com.obvovan.main;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ui.ContactFragment;

import com.elbenia.obvovan.R;

public class ContactUsActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivity);

        // Added on the first create only; on recreation the manager restores the fragment.
        if (savedInstanceState == null) {
            ContactFragment contactFragment = ContactFragment.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentactivity_frame, contactFragment);
            transaction.commit();
        }

    }

}
