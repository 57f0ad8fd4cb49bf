/*
 * Shows a series detail fragment for the series id and origin code read from the launching intent,
 * then decides on finish whether to return to MainActivity. onCreate snapshots the login state
 * before building the fragment. finish compares that snapshot with the current state. If the state
 * changed, or the screen was opened with intent_from 1, it starts MainActivity with NEW_TASK and
 * CLEAR_TOP instead of only closing.
 */
package com.obvovan.seriesdetail;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.seriesdetail.SeriesDetailFragment;

import com.obvovan.app.MangaApplication;
import com.obvovan.main.MainActivity;
import com.elbenia.obvovan.R;

public class SeriesDetailActivity extends FragmentActivity {

	public boolean initialPremium;
	public int intentFrom;


    /**
     * Display series detail
     */
    public final void showSeriesFragment() {

        // Without extras the fragment gets series id 0, and intentFrom keeps its default of 0.
        long seriesId = 0;

        if (hasIntentExtras()) {
            Bundle extras = getIntent().getExtras();
            intentFrom = extras.getInt("intent_from");
            seriesId = extras.getLong("series_id");
        }

        SeriesDetailFragment fragment = SeriesDetailFragment.newInstance(seriesId, intentFrom);

        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.replace(R.id.fragmentactivity_frame, fragment);
        fTransaction.commit();
    }


    /**
     * True only when an intent exists and carries an extras bundle.
     */
    public final boolean hasIntentExtras() {
        return (getIntent() != null && getIntent().getExtras() != null);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentactivity);

		// Taken once at creation, so a login or logout made while this screen is open is detected
		// in finish().
		initialPremium = MangaApplication.from(this).isLoggedIn();

		showSeriesFragment();
	}

	@Override
	public void finish() {
		// Example: opened with intent_from 1, closing always goes to MainActivity, even when the
		// login state did not change.
		if (intentFrom == 1) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// CLEAR_TOP brings an existing MainActivity forward and drops the activities above it
			// in the task.
			super.finish();
			startActivity(intent);
		} else if (MangaApplication.from(this).isLoggedIn() != initialPremium) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			super.finish();
			startActivity(intent);
		} else {
			super.finish();
		}
	}
}
