/*
 * Drives every plug-in the way the game's scripts would, in a fixed order, and prints what each
 * one reports. The order is Google Play billing, Samsung billing and its purchase records, the
 * Amazon banner, the AdMob listener, and last GCM registration and push. The stubs post their
 * answers to the main looper, so idle() follows each call whose answer is awaited. The billing
 * catalogue is a static map shared with the stub IabHelper. The GCM steps need Play services
 * installed and AsyncTasks run inline before GCMService is built.
 */
package by.obtador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import by.obtador.amazonads.AmazonAds;
import by.obtador.googleservices.admob.AdmobProxy;
import by.obtador.googleservices.gcm.GCMIntentService;
import by.obtador.googleservices.gcm.GCMService;
import by.obtador.iab.Billing;
import by.obtador.iab.IBillingListener;
import by.obtador.iab.ProxyActivity;
import by.obtador.samsungiap.DatabaseHelper;
import by.obtador.samsungiap.SamsungIAP;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.SkuDetails;
import com.google.android.gms.ads.AdListener;
import com.samsungapps.plasma.PurchasedItemInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;

/**
 * The start: plays the game's part, with Robolectric as the Android host. Android launches ProxyActivity;
 * then each plug-in is called as the game's scripts would call it, and what comes back is printed.
 * Run it with: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	/**
	 * Runs every task posted to the main looper so far; the stub store and ad view post their
	 * answers there, so no listener hears anything until this runs.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void play() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Building from the package's launch intent starts the activity as Android would; setup()
		// takes it through create, start and resume, so purchase-screen results can come back to
		// it.
		ActivityController<ProxyActivity> game = Robolectric.buildActivity(ProxyActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		Activity activity = game.get();
		System.out.println("Launched " + activity.getClass().getName());

		// Google Play billing: the store lists two products and answers unpaid
		IabHelper.catalogue.put("coins", new SkuDetails("inapp", "Coins", "A bag of coins", "$0.99"));
		// Only ids in this static catalogue get product details back from the stub store, so
		// "coins" and "premium" must be present before Init.
		IabHelper.catalogue.put("premium", new SkuDetails("inapp", "Premium", "No more ads", "$2.99"));
		IBillingListener listener = new IBillingListener()
		{
			public void OnPurchasesListRecieved(String productsInfo) { System.out.println("Billing: " + productsInfo); }
			public void OnComplete() { System.out.println("Billing: OnComplete"); }
			public void OnAborted(String error) { System.out.println("Billing: OnAborted " + error); }
		};
		Billing billing = new Billing();
		// The setup answer arrives on the looper, and BillingTest shows that Purchase before it is
		// delivered aborts with "Problem setting up in-app billing"; idle() therefore comes first.
		billing.Init("public-key", listener, new String[]{"coins", "premium"}, false);
		idle();
		// The stub store records a purchase screen started for result instead of showing it; that
		// screen stays pending until a result is delivered below.
		billing.Purchase("coins", listener, true);
		idle();
		ShadowActivity screens = shadowOf(activity);
		// Closing the screen as canceled sends the result to ProxyActivity, and the listener hears
		// OnAborted; nothing becomes owned, so the restore that follows prints "[]".
		screens.receiveResult(screens.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		billing.RestoreCompleteProducts(new String[]{"coins", "premium"}, listener);
		idle();

		// Samsung billing, which answers unpaid, and the purchase records
		SamsungIAP samsung = new SamsungIAP();
		samsung.Init(activity, "item-group");
		samsung.Purchase("sword", "Shop");
		// The argument maps each item id to the object that should receive its answer, as a JSON
		// object.
		samsung.RestoreCompleteProducts("{\"sword\":\"Shop\"}");
		// The store's answers reach the log only once the looper runs, so the loop below must come
		// after this.
		idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("UnitySendMessage: " + item.msg);
		DatabaseHelper db = new DatabaseHelper(activity);
		db.addItem("sword");
		System.out.println("Database: sword purchased " + db.isPurchased("sword"));
		// removeItem matches the record by the item id in the PurchasedItemInformation, so the
		// second print shows false.
		db.removeItem(new PurchasedItemInformation("sword", new Date()));
		System.out.println("Database: sword purchased after removal " + db.isPurchased("sword"));

		// Amazon banner
		AmazonAds ads = new AmazonAds();
		// The banner stays hidden after this call, as AmazonAdsTest shows, until ShowAdv runs and
		// the looper delivers the stub's load.
		ads.InstantiateAdv(activity, "app-key", true, false);
		ads.ShowAdv();
		idle();
		// GetState returns JSON with the banner's width, height and an available flag.
		System.out.println("AmazonAds: " + ads.GetState());

		// AdMob: the ad SDK reports to the proxy's listener
		AdListener admob = new AdmobProxy().GetAdListener(new AdmobProxy.IAdListener()
		{
			public void onAdLoaded() { System.out.println("AdMob: loaded"); }
			public void onAdFailedToLoad(int errorCode) { System.out.println("AdMob: failed to load, code " + errorCode); }
		});
		// These calls stand in for the ad SDK; each is forwarded to the game's IAdListener, with
		// the error code 3 passed unchanged.
		admob.onAdLoaded();
		admob.onAdFailedToLoad(3);

		// GCM: Play services are on the device; the registration runs in the background
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(activity.getPackageManager()).installPackage(playServices);
		// Runs each AsyncTask body on the calling thread, so registration finishes and the id is
		// printed before the GCMService constructor returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new GCMService(activity, "sender-id", regId -> System.out.println("GCM: registration id " + regId));
		// GCMBroadcastReceiver takes this action with the app's package as category and restarts
		// it as a service intent for GCMIntentService; idle() delivers the broadcast.
		activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("notification_title", "Sale").putExtra("notification_text", "Coins at half price"));
		idle();
		// Robolectric only records started services, so the recorded intent is taken and the
		// IntentService's handler is run on it here.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().handleIntent();
		// The service posts under NOTIFICATION_ID, so the notification is looked up by that id.
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(GCMIntentService.NOTIFICATION_ID);
		System.out.println("GCM: notification " + notification.extras.getString(Notification.EXTRA_TITLE)
				+ ": " + notification.extras.getString(Notification.EXTRA_TEXT));

		// Tears the activity down in lifecycle order; BillingTest shows that this disposes
		// billing.
		game.pause().stop().destroy();
	}
}
