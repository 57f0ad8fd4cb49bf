/*
 * Hosts a FreeTrialFragment and remembers the intent_from extra. On finish, a value of 1
 * relaunches MainActivity with NEW_TASK and CLEAR_TOP; any other value just closes the screen.
 */
package com.obvovan.upsell;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obvovan.upsell.FreeTrialFragment;

import com.obvovan.main.MainActivity;
import com.elbenia.obvovan.R;

public class FreeTrialActivity extends FragmentActivity {

	public int intentFrom;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentactivity);

		// The default 0 covers an intent without extras, so finish() takes the plain close path.
		intentFrom = 0;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			intentFrom = extras.getInt("intent_from");
		}

		FreeTrialFragment fragment = new FreeTrialFragment();

		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		fTransaction.replace(R.id.fragmentactivity_frame, fragment);
		fTransaction.commit();
	}

	@Override
	public void finish() {
		if (intentFrom == 1) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			super.finish();
			startActivity(intent);
		} else {
			super.finish();
		}
	}
}
