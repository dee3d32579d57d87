/*
 * Handles incoming GCM intents on the IntentService worker thread. Only intents with non-empty
 * extras and the regular message type lead to a notification. The title and text come from the
 * notification_title and notification_text extras, with sound and lights. Tapping the notification
 * opens notification_url in a viewing activity when that extra is present, and ProxyActivity
 * otherwise.
 */
package by.obtador.googleservices.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import by.obtador.googleservices.R;
import by.obtador.googleservices.utils.DebugUtils;
import by.obtador.iab.ProxyActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMIntentService extends IntentService {
	
    /**
     * Every notification uses this one ID, so a newer message replaces the one on screen instead
     * of adding another.
     */
    public static final int NOTIFICATION_ID = 1;
    private final static int DEFAULT_ICON_ID = R.drawable.ic_launcher;
    private NotificationManager mNotificationManager;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Deleted-message and send-error types are ignored, as are intents with no extras.
        if (!extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            	
                DebugUtils.LogInfo(GCMService.APP_TAG, "Received: " + extras.toString());
            }
        }
    }

    private void sendNotification(Bundle extras) {
        // The manager is fetched again for each message, and the field keeps only the latest one.
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		                .setSmallIcon(DEFAULT_ICON_ID)
		                .setAutoCancel(true)
		                .setWhen(System.currentTimeMillis())
		                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
		                .setContentTitle(extras.getString("notification_title"))
		                .setContentText(extras.getString("notification_text"));

		String url = extras.getString("notification_url");
		PendingIntent contentIntent;
		// A missing or empty URL falls back to ProxyActivity, so a tap always opens something.
		if (url != null && url.length() > 0) {
		    Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		} else {
		    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ProxyActivity.class), 0);
		}
		
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
