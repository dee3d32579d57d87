package by.obtador.googleservices.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a GCM push, which arrives as a broadcast, and hands it on to GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copying the intent keeps the push's action and extras; only the target becomes
        // GCMIntentService.
        context.startService(new Intent(intent).setComponent(new ComponentName(context, GCMIntentService.class)));
    }
}
