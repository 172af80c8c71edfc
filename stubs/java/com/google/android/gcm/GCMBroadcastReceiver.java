/*
 * Stand-in for Google Cloud Messaging's client library (com.google.android.gcm.GCMBroadcastReceiver), which can't
 * be had here. Plain stand-in: hands every push broadcast (registration and message) to the app's
 * <package>.GCMIntentService, as the library does.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setPackage(null);
        service.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }
}
