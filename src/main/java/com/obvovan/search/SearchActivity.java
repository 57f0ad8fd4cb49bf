package com.obvovan.search;

import android.os.Bundle;

import b.i.a.d_2;
import b.i.a.m;

import app.search.SearchFragment;

import com.elbenia.obvovan.R;

/**
 * Hosts a new SearchFragment in fragmentactivity_frame and has no other state.
 */
public class SearchActivity extends d_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivity);

        SearchFragment fragment = new SearchFragment();

        m fTransaction = h().a();
        fTransaction.b(R.id.fragmentactivity_frame, fragment);
        fTransaction.a();
    }
}
