/*
 * Hosts a SearchFragment in the shared fragmentactivity layout, swapping it into the frame
 * container during onCreate.
 */
package com.obvovan.search;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.search.SearchFragment;

import com.elbenia.obvovan.R;

public class SearchActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivity);

        SearchFragment fragment = new SearchFragment();

        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the frame before adding the new one.
        fTransaction.replace(R.id.fragmentactivity_frame, fragment);
        fTransaction.commit();
    }
}
