package com.obvovan.main;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The support page viewer: nothing in the app starts it, so the test starts it as its old caller did. */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startedWithATitleAndAPageUrlItShowsThatPagesText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SupportActivity.class)
                .putExtra("title", "Help").setData(Uri.parse(StandIn.URL + "support"));
        SupportActivity support = Screens.start(intent);
        TextView page = (TextView) support.findViewById(R.id.support_textview);
        StandIn.waitFor(() -> !page.getText().toString().equals("Loading…"));
        Screens.png(support, new File("target/support.png"));

        assertEquals("Help", ((TextView) support.findViewById(R.id.title)).getText().toString());
        // The page's markup arrives as plain text with blank lines between paragraphs, and
        // trailing space is trimmed before comparing.
        assertEquals("Help \n\nTap a series to see its chapters. \n\nLocked chapters need a premium account.",
                page.getText().toString().trim());
    }
}
