package com.obvovan.upsell;

import android.os.Bundle;

import b.i.a.d_2;
import b.i.a.m;

import app.ui.fragments.SignupFragment;

import com.elbenia.obvovan.R;

/**
 * Hosts a new SignupFragment in fragmentactivity_frame and reads no extras.
 */
public class SignUpActivity extends d_2 {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentactivity);

		SignupFragment fragment = new SignupFragment();

		m fTransaction = h().a();
		fTransaction.b(R.id.fragmentactivity_frame, fragment);
		fTransaction.a();
	}
}
