/*
 * Redirects every GCM broadcast to GcmIntentService through startWakefulService, which holds a
 * wake lock while the service starts, so the device does not sleep before the push is handled.
 */
package com.zalnonor.fyeo.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Recoit les push GCM et les confie a GcmIntentService en gardant le telephone eveille.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
    }
}
