/*
 * Robolectric tests that broadcast push messages as the com.google.android.c2dm.intent.RECEIVE
 * action and inspect the notifications posted. deliver counts the posted notifications, sends the
 * broadcast, idles the main looper so the receiver runs, and returns the single new notification.
 * tap fires a notification's content intent and takes the activity it started. The tests check
 * which screen each content type opens: series detail, the main screen's drawer on wide screens,
 * or the reader at a chapter. They also check which messages post nothing or post without a tap
 * action.
 */
package com.obvovan.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.seriesdetail.SeriesDetailFragment;

import com.elbenia.obvovan.R;
import com.obvovan.Screens;
import com.obvovan.StandIn;
import com.obvovan.main.MainActivity;
import com.obvovan.seriesdetail.SeriesDetailActivity;
import com.obvovan.viewmanga.ViewMangaActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push messages, delivered as the system delivers them to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationBroadcastReceiverTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push message and returns the notification it posted. */
    private Notification deliver(String body, String contentType, String seriesId, String chapterNumber) {
        // The count before delivery lets the check require exactly one new notification, whatever
        // earlier tests left.
        int before = shadowOf(notifications).size();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("body", body)
                .putExtra("content_type", contentType).putExtra("series_id", seriesId)
                .putExtra("chapter_number", chapterNumber));
        // Idling the main looper makes the receiver handle the broadcast before the notifications
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(before + 1, posted.size());
        return posted.get(posted.size() - 1);
    }

    /** Taps the notification: its content intent starts the screen it names. */
    private <T extends android.app.Activity> T tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        return Screens.next();
    }

    /** The series id of the detail fragment that the screen shows in the container. */
    private static long detailShown(FragmentActivity activity, int container) {
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(container);
        // The fragment's string is the failure message, so a wrong fragment type is named in the
        // failure.
        assertTrue(String.valueOf(detail), detail instanceof SeriesDetailFragment);
        return detail.getArguments().getLong("series_id");
    }

    @Test
    public void aSeriesMessageOpensTheSeriesDetail() throws Exception {
        Notification n = deliver("New series: Harbor Lights", "series", "102", "0");
        assertEquals("New series: Harbor Lights", shadowOf(n).getContentText().toString());
        assertEquals(R.drawable.notification_small, n.getSmallIcon().getResId());

        SeriesDetailActivity detail = tap(n);
        // A detail screen started from a notification records an intentFrom of 1, and it shows the
        // series from the message.
        assertEquals(1, detail.intentFrom);
        assertEquals(102, detailShown(detail, R.id.fragmentactivity_frame));
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp")
    public void onAWideScreenASeriesMessageOpensTheMainScreenWithTheDetailDrawer() throws Exception {
        MainActivity main = tap(deliver("New series", "series", "103", "0"));
        StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.drawer_series_detail) != null);
        // Robolectric draws no frames by itself: draw some, so that the drawer slides in
        for (int i = 0; i < 50 && !main.isDetailOpen(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        assertTrue(main.isDetailOpen());
        assertEquals(103, detailShown(main, R.id.drawer_series_detail));
    }

    @Test
    public void aChapterMessageOpensTheReaderAtThatChapterNumber() throws Exception {
        // The chapter number arrives as the string "2.0" and becomes chapterNum 2. The reader's
        // first page belongs to chapter 1002.
        ViewMangaActivity reader = tap(deliver("Chapter 2 is out", "chapter", "101", "2.0"));
        assertEquals(2, reader.chapterNum);
        assertEquals(1, reader.intentFrom);
        StandIn.waitFor(() -> reader.adapter.getCount() > 0 && reader.adapter.getPage(0) != null);
        assertEquals(1002, reader.adapter.getPage(0).getChapterId());
    }

    @Test
    public void aVolumeMessageOpensTheReaderAndMessagesWithoutPayloadOrNumbersPostNothing() throws Exception {
        // A volume message is checked only through its saved intent. It targets the reader with
        // chapter_num 3 as a long.
        Intent volume = shadowOf(deliver("Volume 2", "volume", "101", "3").contentIntent).getSavedIntent();
        assertEquals(ViewMangaActivity.class.getName(), volume.getComponent().getClassName());
        assertEquals(3, volume.getLongExtra("chapter_num", 0));

        int before = shadowOf(notifications).size();
        // A deleted_messages notice and a series message without a chapter number both post
        // nothing.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "deleted_messages"));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("body", "x")
                .putExtra("content_type", "series").putExtra("series_id", "101"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadowOf(notifications).size());
        // A content type such as "news" still posts a notification, but it has no content intent.
        assertTrue(deliver("Hello", "news", "101", "1").contentIntent == null);
    }
}
