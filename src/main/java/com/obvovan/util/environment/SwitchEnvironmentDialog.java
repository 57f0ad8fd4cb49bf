/*
 * Shows a single-choice dialog listing every environment with the current one checked. Picking an
 * item stores that environment, resets the app preferences and restarts the process.
 */
package com.obvovan.util.environment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obvovan.app.MangaApplication;
import com.obvovan.app.MangaPreferences;
import com.elbenia.obvovan.R;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SwitchEnvironmentDialog {
    public void show(final Activity activity) {
        final EnvironmentManager environmentManager =
                MangaApplication.getApp(activity).getEnvironmentManager();
        CharSequence[] environmentsList = getEnvironmentsList();
        List<CharSequence> environments = Arrays.asList(environmentsList);

        // The checked item is found by the current environment's name. Both the names and the
        // selection below come from Environment.values(), so list positions match the enum order.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.environment)
                .setSingleChoiceItems(environmentsList,
                        environments.indexOf(environmentManager.getEnvironment().toString()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The clicked position indexes values() directly, which is correct
                                // only while getEnvironmentsList adds names in that same order.
                                environmentManager.setEnvironment(Environment.values()[which]);
                                MangaPreferences.reset(activity);
                                restartApplication(activity);
                            }
                        })
                .show();
    }

    private CharSequence[] getEnvironmentsList() {
        List<CharSequence> environmentsList = new ArrayList<>();
        for (Environment environment : Environment.values()) {
            environmentsList.add(environment.toString());
        }

        // Items are the enum names, such as PRODUCTION, not the URLs.
        return environmentsList.toArray(new CharSequence[environmentsList.size()]);
    }

    private void restartApplication(Activity activity) {
        ProcessPhoenix.triggerRebirth(activity);
    }
}
