package com.obvovan.upsell;

import android.os.Bundle;

import b.i.a.d_2;
import b.i.a.m;

import app.ui.fragments.PremiumFragment;

import com.elbenia.obvovan.R;

/**
 * Hosts a new PremiumFragment in fragmentactivity_frame and reads no extras.
 */
public class PremiumActivity extends d_2 {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentactivity);

		PremiumFragment fragment = new PremiumFragment();

		m fTransaction = h().a();
		fTransaction.b(R.id.fragmentactivity_frame, fragment);
		fTransaction.a();
	}
}
