/*
 * Tests GCMService registration and the push path under Robolectric. Registration requires a
 * package named com.google.android.gms, and with AsyncTasks running inline the listener hears the
 * id during the constructor. The id is stored with the app's version code in the SharedPreferences
 * file "GCMService". A push is sent as a broadcast that GCMBroadcastReceiver turns into a service
 * intent; the test runs GCMIntentService on that intent and reads the notifications it posted.
 */
package by.obtador.googleservices.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import by.obtador.googleservices.R;
import by.obtador.googleservices.utils.DebugUtils;
import by.obtador.iab.ProxyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GCMTest
{
	private final Activity activity = Robolectric.buildActivity(ProxyActivity.class).setup().get();
	/**
	 * The shadow package manager lets tests install Play services and change the app's
	 * versionCode.
	 */
	private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());
	private final List<String> ids = new ArrayList<>();
	private final IRegIdListener listener = new IRegIdListener()
	{
		public void onRegIdRecieved(String regId) { ids.add(regId); }
	};

	private void installPlayServices()
	{
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		packages.installPackage(playServices);
		// Runnable::run executes each background task on the calling thread, so registration has
		// finished when the constructor returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private SharedPreferences stored()
	{
		return activity.getSharedPreferences("GCMService", Context.MODE_PRIVATE);
	}

	@Test
	public void registersAndStoresTheIdWithTheAppVersion()
	{
		installPlayServices();
		// With debugging on, the test expects at least one log line under APP_TAG.
		DebugUtils.SetDebug(true);
		new GCMService(activity, "sender", listener);

		assertEquals(1, ids.size());
		assertTrue(ids.get(0).startsWith("by.obtador.googleservices:sender:"));
		assertEquals(ids.get(0), stored().getString(GCMService.PROPERTY_REG_ID, null));
		// The stored version is the package's versionCode, 1 unless a test changes it.
		assertEquals(1, stored().getInt("appVersion", 0));
		assertTrue(ShadowLog.getLogsForTag(GCMService.APP_TAG).size() > 0);
	}

	@Test
	public void storedIdServesTheSameVersionAndANewVersionRegistersAgain()
	{
		installPlayServices();
		new GCMService(activity, "sender", listener);
		// The second service finds a stored id for the same version, and the listener is not
		// called again, so ids stays at one.
		new GCMService(activity, "sender", listener);
		assertEquals(1, ids.size());

		// Raising versionCode to 2 makes the stored id stale: registration runs again, and the
		// new, different id replaces the stored one along with version 2.
		packages.getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 2;
		new GCMService(activity, "sender", listener);
		assertEquals(2, ids.size());
		assertNotEquals(ids.get(0), ids.get(1));
		assertEquals(ids.get(1), stored().getString(GCMService.PROPERTY_REG_ID, null));
		assertEquals(2, stored().getInt("appVersion", 0));
	}

	@Test
	public void withoutPlayServicesShowsTheErrorDialogAndRegistersNothing()
	{
		// Without Play services installed, the test expects a showing error dialog, no id and an
		// empty preferences file.
		new GCMService(activity, "sender", listener);

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ids.isEmpty());
		assertTrue(stored().getAll().isEmpty());
	}

	/** GCM delivers a push as a broadcast; the service that the receiver starts then handles it. */
	private List<Notification> push(Bundle extras)
	{
		// The category must be the app's package for the receiver to match; idle() then delivers
		// the broadcast.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName()).putExtras(extras));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		// The intent must name GCMIntentService, which proves the receiver redirected the push
		// before it is handled here.
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
		// Returns every notification posted so far, so pushes earlier in the same test count too.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Bundle message(String title, String text)
	{
		Bundle extras = new Bundle();
		extras.putString("notification_title", title);
		extras.putString("notification_text", text);
		return extras;
	}

	@Test
	public void pushPostsANotificationThatOpensTheGame()
	{
		List<Notification> posted = push(message("Sale", "Coins at half price"));

		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Coins at half price", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_launcher, notification.icon);
		// Tapping the notification is expected to open ProxyActivity, the game.
		assertEquals(ProxyActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void otherMessagesPostNothingAndAUrlPushReplacesTheLast()
	{
		Bundle deleted = new Bundle();
		deleted.putString("message_type", "deleted_messages");
		// A deleted-messages push and a push with no extras are both expected to post nothing.
		assertTrue(push(deleted).isEmpty());
		assertTrue(push(new Bundle()).isEmpty());

		push(message("Sale", "Coins at half price"));
		Bundle url = message("News", "A new level");
		url.putString("notification_url", "https://example.com/news");
		List<Notification> posted = push(url);
		// After two posting pushes only one notification remains, so the URL push replaced the
		// sale one; tapping it opens the URL with ACTION_VIEW.
		assertEquals(1, posted.size());
		assertEquals("News", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("https://example.com/news", tap.getDataString());
	}
}
