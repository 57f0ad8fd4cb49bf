/*
 * Shows a single-choice dialog listing every ServerEnvironment, with the stored environment
 * checked. Picking an entry stores that environment, clears the user preferences and restarts the
 * app process, so the app starts again with the new server.
 */
package app.environment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.base.UserPrefs;

import com.obvovan.app.MangaApplication;
import com.elbenia.obvovan.R;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EnvironmentDialog {
    public void showDialog(final Activity activity) {
        final EnvironmentPrefs prefs =
                MangaApplication.from(activity).getEnvironmentPrefs();

        CharSequence[] envs = getEnvironmentNames();
        // The enum's default toString gives names such as PRODUCTION, so indexOf finds the stored
        // environment; if nothing matches, -1 leaves every item unchecked.
        final List<CharSequence> names = Arrays.asList(envs);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.environment)
                .setSingleChoiceItems(
                        envs, names.indexOf(prefs.getEnvironment().toString()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes values() directly, because getEnvironmentNames
                                // builds the list in values() order.
                                prefs.setEnvironment(ServerEnvironment.values()[which]);
                                // The user data is cleared before the restart, so the app does not
                                // start against the new server with the old server's data.
                                UserPrefs.clear(activity);
                                restartApp(activity);
                            }
                        });
        builder.show();
    }

    public final CharSequence[] getEnvironmentNames() {
        List<CharSequence> names = new ArrayList<>();
        for(ServerEnvironment env: ServerEnvironment.values()) {
            names.add(env.toString());
        }
        return names.toArray(new CharSequence[names.size()]);
    }

    public final void restartApp(final Activity activity) {
        ProcessPhoenix.triggerRebirth(activity);
    }
}
