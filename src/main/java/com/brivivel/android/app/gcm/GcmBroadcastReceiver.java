/*
 * Turns the received intent into an explicit one for GcmIntentService in this app's package, then
 * starts the service through the wakeful helper so the device stays awake until the service
 * finishes.
 */
package com.brivivel.android.app.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands them to GcmIntentService while holding a wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // setComponent changes and returns the same intent, so the push extras reach the service
        // unchanged.
        startWakefulService(context, intent.setComponent(comp));
    }
}
