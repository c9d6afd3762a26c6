package com.evrazo.aos_zena2d_sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives package added, removed and replaced events. Nothing consumes them, so they are logged.
 */
class PackageEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Config.LOG_TAG, "package event : " + intent.getAction() + " - " + intent.getDataString());
    }
}
