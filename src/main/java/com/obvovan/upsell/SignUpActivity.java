/*
 * Hosts a SignupFragment inside the shared fragmentactivity layout, replacing whatever occupies
 * the frame container with a single committed transaction during onCreate.
 */
package com.obvovan.upsell;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ui.fragments.SignupFragment;

import com.elbenia.obvovan.R;

public class SignUpActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentactivity);

		SignupFragment fragment = new SignupFragment();

		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		fTransaction.replace(R.id.fragmentactivity_frame, fragment);
		fTransaction.commit();
	}
}
