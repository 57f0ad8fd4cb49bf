/*
 * Turns an incoming cloud message into a system notification whose tap target depends on the
 * message's content type. onReceive reads the extras and parses the series and chapter numbers. It
 * then picks an activity for a series, volume or chapter message and hands the resulting intent to
 * showNotification. showNotification posts an auto-cancelling notification under the shared static
 * counter and then advances that counter. Any exception while parsing or posting is swallowed, so
 * a malformed message produces no notification.
 */
package com.obvovan.misc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.obvovan.main.MainActivity;
import com.obvovan.seriesdetail.SeriesDetailActivity;
import com.obvovan.viewmanga.ViewMangaActivity;
import com.elbenia.obvovan.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushNotificationBroadcastReceiver extends WakefulBroadcastReceiver {
	
	/**
	 * Static across all receiver instances in the process. It serves both as the notification id
	 * and as the PendingIntent request code, so each posted notification gets its own id and its
	 * own pending intent instead of replacing the previous one.
	 */
	public static int mNotifyId = 1;
	private static final int TABLET_WIDTH_DP = 700;
	int screenWidthDp;

	@Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // Has effect of unparcelling Bundle
            // Only plain data messages are handled; other message types fall through without a
            // notification.
            if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
            	try {
            		String body = extras.getString("body");
	            	String contentType = extras.getString("content_type");
	            	// A missing or non-numeric series_id or chapter_number throws here, and the
	            	// catch below drops the whole message. The chapter number is parsed as a float
	            	// and truncated, so "12.5" becomes 12.
	            	Long series_id = Long.parseLong(extras.getString("series_id"));
	            	Long chapter_number = (long) Float.parseFloat(extras.getString("chapter_number"));
	            	
	            	screenWidthDp = context.getResources().getInteger(R.integer.screen_width_dp);
	            	
	            	// Stays null for an unrecognised content type; the notification is then still
	            	// shown but has no tap action.
	            	Intent notificationIntent = null;
	            	
	            	if (contentType != null && "series".equalsIgnoreCase(contentType)) {
	            		if (screenWidthDp > TABLET_WIDTH_DP) {
	            			notificationIntent = new Intent(context, MainActivity.class);
	            		} else {
	            			notificationIntent = new Intent(context, SeriesDetailActivity.class);
	            			notificationIntent.putExtra("intent_from", 1);
	            		}
	            		notificationIntent.putExtra("series_id", series_id);
	            	}
	            	
	            	if (contentType != null && "volume".equalsIgnoreCase(contentType)) {
	            		notificationIntent = new Intent(context, ViewMangaActivity.class);
	            		notificationIntent.putExtra("intent_from", 1);
	            		notificationIntent.putExtra("series_id", series_id);
	            		notificationIntent.putExtra("chapter_num", chapter_number);
	            	}
	            	
	            	if (contentType != null && "chapter".equalsIgnoreCase(contentType)) {
	            		notificationIntent = new Intent(context, ViewMangaActivity.class);
	            		notificationIntent.putExtra("intent_from", 1);
	            		notificationIntent.putExtra("series_id", series_id);
	            		notificationIntent.putExtra("chapter_num", chapter_number);
	            	}
	            	
	            	showNotification(context, "Crunchyroll Manga", body, notificationIntent);
            	} catch (Exception e) {
            		// do nothing
            	}
            }
        }
    }
	
	void showNotification(Context c, String title, String body, Intent notificationIntent) {
		NotificationCompat.Builder mBuilder =
	        new NotificationCompat.Builder(c)
	        .setContentTitle(title)
	        .setSmallIcon(R.drawable.notification_small)
	        .setContentText(body)
	        .setTicker(body)
	        .setDefaults(Notification.DEFAULT_ALL)
	        .setAutoCancel(true);
		
		if (notificationIntent != null) {
			PendingIntent contentIntent = PendingIntent.getActivity(c, mNotifyId, notificationIntent, 0);
			mBuilder.setContentIntent(contentIntent);
		}

		NotificationManager mNotifyMgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(mNotifyId, mBuilder.build());
		mNotifyId++;
	}
}
