package com.obvovan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import com.elbenia.obvovan.R;
import com.obvovan.main.MainActivity;
import com.obvovan.misc.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"): launches the app from its launcher activity against the
 * stand-in, follows it from screen to screen as a new user would, prints what each screen shows
 * and draws it into target/tour/NN-screen.png. Not part of the default test run (pom excludes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {
    private static final File DIR = new File("target/tour");
    /**
     * Numbers the files in shot order. With %02d they sort by name up to 99 shots.
     */
    private int shot;

    private void show(Activity activity, String name) {
        // Runs what is still posted so the drawing and the printed text show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(DIR, String.format("%02d-%s.png", ++shot, name));
        Screens.png(activity, file);
        System.out.println("==== " + name + " (" + activity.getClass().getSimpleName() + ", " + file + ")");
        System.out.print(Screens.text(activity));
    }

    /** Taps a tab (0: none) and waits until its fragment is shown (the first after the refresh). */
    private void tab(MainActivity main, int button, String name) {
        // 0 clicks nothing: the screen already shows its first tab after the refresh.
        if (button != 0) Screens.click(main, button);
        // currentFragment can be set before the fragment is resumed, so this waits for both.
        StandIn.waitFor(() -> main.currentFragment != null && main.currentFragment.isResumed());
        show(main, name);
    }

    @Test
    public void tour() {
        StandIn.reset();
        System.out.println("Screens are written to " + DIR.getAbsolutePath());
        SplashActivity splash = Screens.launch(SplashActivity.class);
        show(splash, "splash");
        // the splash stays for splash_time_ms after its refresh: let that time pass
        StandIn.waitFor(() -> splash.launchIntent != null);
        // idleFor advances the looper's clock, so the posted start runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.getResources().getInteger(R.integer.splash_time_ms)));

        Activity onboarding = Screens.next();
        show(onboarding, "onboarding");
        // Acknowledging the terms opens the main screen as a guest.
        Screens.click(onboarding, R.id.acknowledge_terms);

        MainActivity main = Screens.next();
        tab(main, 0, "main-manga");
        tab(main, R.id.main_button_favorites, "favorites");
        tab(main, R.id.main_button_bookmarks, "bookmarks");
        tab(main, R.id.main_button_settings, "settings");
        tab(main, R.id.main_button_manga, "manga");
    }
}
