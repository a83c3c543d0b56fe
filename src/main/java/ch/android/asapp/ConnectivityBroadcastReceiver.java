/*
 * Receives broadcasts and writes an info log entry with the receiving context's package name.
 */
package ch.android.asapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Logs connection change events.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
    /**
     * Tag for the entries logged in onReceive.
     */
    public static final String TAG = "ConnectivityBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onreceive: " + context.getPackageName());
        if(context instanceof MainActivity) {
        }
    }
}
