/*
 * Launches the premium screen directly and compares its whole text: title, heading and body in
 * order, each ending in a newline.
 */
package com.obvovan.upsell;

import static org.junit.Assert.assertEquals;

import com.obvovan.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The premium screen (PremiumActivity with PremiumFragment; declared, nothing starts it). */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    @Test
    public void showsItsTitleAndText() {
        PremiumActivity premium = Screens.launch(PremiumActivity.class);
        assertEquals("Premium\nGo Premium.\nUnlock the full library and read new chapters the day they are released.\n",
                Screens.text(premium));
    }
}
