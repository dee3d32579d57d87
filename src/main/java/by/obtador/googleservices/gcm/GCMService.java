/*
 * Gets a GCM registration ID for a sender and hands it to an IRegIdListener. The constructor
 * checks Play Services and reads any cached ID from private SharedPreferences. If no ID is cached,
 * or it was saved under a different versionCode, registration runs in an AsyncTask started from
 * the UI thread. Registration makes up to three attempts, 5 seconds apart. On success it notifies
 * the listener first, then saves the ID with the current versionCode. CurrentActivity is static
 * and shared by every instance and by the background task.
 */
package by.obtador.googleservices.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import by.obtador.googleservices.utils.DebugUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMService {
	
	/**
	 * Tag used on log messages.
	 */
	public static final String APP_TAG = "GCMService";
	/**
	 * Request code passed to the Play Services error dialog. The dialog's result comes back to the
	 * activity under this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	GoogleCloudMessaging gcm;
	String regId;
	String senderId;
	IRegIdListener regIdListener;
	
	/**
	 * Overwritten by each construction, so the background task uses whichever activity was passed
	 * in last.
	 */
	public static Activity CurrentActivity = null;
	
	public GCMService(Activity activity, String senderId, IRegIdListener listener){
		
		CurrentActivity = activity;
		this.senderId = senderId;
		this.regIdListener = listener;
		
		// When Play Services is unavailable, gcm and regId stay null and no registration is
		// attempted.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(CurrentActivity);
			regId = getRegistrationId(CurrentActivity);
			DebugUtils.LogInfo(APP_TAG, "Stored regId " + regId);

			// When a valid cached ID exists, the listener is not called. It fires only after a
			// fresh registration.
			if (regId.isEmpty()) {
				// Posted to the UI thread because the AsyncTask is meant to be created and
				// executed there.
				CurrentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						registerInBackground();
						
					}
				});
			}
		} else {
			Log.i(APP_TAG, "No valid Google Play Services APK found.");
		}
	}
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(CurrentActivity);
		// Every non-success result returns false. Only recoverable errors also show the fix-up
		// dialog.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, CurrentActivity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(APP_TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}
	private void sendRegistrationIdToBackend() {
		// A null listener is allowed, and the ID is then only stored.
		if(regIdListener != null){
			regIdListener.onRegIdRecieved(regId);
		}
	}
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		DebugUtils.LogInfo(APP_TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously. That is acceptable here because the call runs on the
		// AsyncTask's worker thread.
		editor.commit();
	}
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			DebugUtils.LogInfo(APP_TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			DebugUtils.LogInfo(APP_TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}
	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {

			final long timeSleep = 5000;
			final int tryCount = 3;

			@Override
			protected Void doInBackground(Void... params) {
				int currentTry = 0;
				// The post-increment check passes for 0, 1 and 2, so there are exactly three
				// attempts. A failed last attempt still sleeps before the loop ends.
				while(currentTry++ < tryCount) {
					try {
						if (gcm == null) {
							gcm = GoogleCloudMessaging.getInstance(CurrentActivity);
						}
						// A blocking network call, which is why it runs in doInBackground and not
						// on the UI thread.
						regId = gcm.register(senderId);
						// Hand the registration ID over to the listener.
						sendRegistrationIdToBackend();

						// Persist the regID - no need to register again.
						storeRegistrationId(CurrentActivity, regId);

						// Leaves the loop after the first success, so the ID is sent and stored
						// once.
						break;
					}
					catch (IOException ex) {
						Log.i(APP_TAG,"Error : "+ex.getMessage());
						// Wait before the next attempt.
						try {
							Thread.sleep(timeSleep);
						}
						catch (InterruptedException e) {
						}
					}
				}
				return null;
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Returns the package's versionCode, the key that invalidates cached IDs. Failing to look up
	 * the app's own package is turned into an unchecked exception.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // Should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	private SharedPreferences getGcmPreferences(Context context) {
		// The preferences file is named after the class, "GCMService", and is private to the app.
		return context.getSharedPreferences(GCMService.class.getSimpleName(), Context.MODE_PRIVATE);
	}

}
