/*
 * Shows the splash layout, runs a session refresh task, and from its result picks the next screen:
 * MainActivity when terms are accepted or the user is logged in, otherwise OnboardingActivity. The
 * callback stores that intent in launchIntent, then posts LaunchRunnable, which starts the intent
 * if one was set and closes the splash.
 */
package com.obvovan.misc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;
import com.obvovan.onboarding.OnboardingActivity;
import com.elbenia.obvovan.R;

public class SplashActivity extends FragmentActivity {

	public long startTime;
	public Intent launchIntent;

	public final boolean hasAcceptedTerms() {
		return MangaApplication.getInstance().getTermsStore().isAccepted();
	}

	public final boolean isSubscribed() {
		return MangaApplication.getInstance().isLoggedIn();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Recorded before the refresh task starts, so the measured elapsed time includes the
		// task's own duration.
		startTime = System.currentTimeMillis();

		new MangaApplication.SessionRefreshTask(this) {

			@Override
			public void onResult(boolean success) {
				// If success is false, launchIntent stays null and the splash only finishes
				// without opening another screen.
				if (success) {
					if (hasAcceptedTerms() || isSubscribed()) {
						launchIntent = new Intent(SplashActivity.this, MainActivity.class);
					} else {
						launchIntent = new Intent(SplashActivity.this, OnboardingActivity.class);
					}
				}

				// keep the splash screen visible for at least splash_time_ms
				long displayTimeLeft = SplashActivity.this.getResources().getInteger(R.integer.splash_time_ms) - (System.currentTimeMillis() - startTime);
				// Example: if splash_time_ms were 2000 and the refresh took 500 ms, the delay is
				// 1500; if it took 2500 ms, the negative -500 is clamped to 0 and launch is
				// immediate.
				new Handler().postDelayed(new LaunchRunnable(), Math.max(displayTimeLeft, 0L));
			}
		}.execute();
	}

	public class LaunchRunnable implements Runnable {

		@Override
		public void run() {
			if (launchIntent != null) {
				startActivity(launchIntent);
			}
			// Runs whether or not an intent was started, so the splash never stays open after the
			// delay.
			finish();
		}
	}
}
