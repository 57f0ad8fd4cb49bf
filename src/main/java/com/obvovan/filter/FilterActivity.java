/*
 * Shows the filter screen by putting a FilterFragment, built from the application's current
 * filters, into the single frame of the shared fragmentactivity layout. This happens on the first
 * create only, because after recreation the fragment manager restores the fragment it already
 * holds.
 */
package com.obvovan.filter;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.filter.FilterFragment;
import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;

public class FilterActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivity);

        FilterFragment fragment;

        if (savedInstanceState == null) {
            fragment = FilterFragment.newInstance(MangaApplication.from(this).getFilters());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentactivity_frame, fragment);
            transaction.commit();
        }
    }

}
