/*
 * Hosts a PremiumFragment inside the shared fragmentactivity layout, replacing whatever occupies
 * the frame container with a single committed transaction during onCreate.
 */
package com.obvovan.upsell;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ui.fragments.PremiumFragment;

import com.elbenia.obvovan.R;

public class PremiumActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentactivity);

		PremiumFragment fragment = new PremiumFragment();

		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		fTransaction.replace(R.id.fragmentactivity_frame, fragment);
		fTransaction.commit();
	}
}
