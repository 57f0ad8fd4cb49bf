/*
 * Shows a login screen tied to a given series and chapter. Callers use start, which packs both
 * into the intent. On the first create, onCreate reads them back and hands them, with the login
 * title and description strings, to a LoginFragment placed in the shared single frame.
 */
package com.obvovan.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.api.Chapter;
import app.api.SeriesSummary;
import app.ui.LoginFragment;

import com.elbenia.obvovan.R;

public class LoginActivity extends FragmentActivity {

    public static void start(SeriesSummary series, Chapter chapter, Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // NO_HISTORY keeps this activity out of the back stack, so once the user leaves it, it
        // finishes instead of staying there to return to.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("series_item", series);
        // Only the chapter's id travels in the intent, and reading it means chapter must not be
        // null.
        intent.putExtra("chapter_id", chapter.getChapterId());
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivity);

        // Added on the first create only; on recreation the manager restores the fragment.
        if (savedInstanceState == null) {
            SeriesSummary item = getIntent().getParcelableExtra("series_item");
            // -1 is the fallback when the intent carries no chapter id.
            long chapterId = getIntent().getLongExtra("chapter_id", -1);

            LoginFragment loginFragment = LoginFragment.newInstance(
                    getResources().getString(R.string.fragment_login), getResources().getString(R.string.login_desc),
                    item, chapterId);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragmentactivity_frame, loginFragment);
            transaction.commit();
        }

    }

}
