/*
 * Gives one shared instance that reports whether an active network is connected, using the context
 * set by NCMB.initialize, and forwards each connectivity-change broadcast to a listener.
 */
package com.calralix.cloud.mb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device is online, and hands the system's connectivity broadcasts on. */
class ConnectivityNotifier {

    private static final ConnectivityNotifier notifier = new ConnectivityNotifier();

    interface ConnectivityListener {
        void networkConnectivityStatusChanged(Intent intent);
    }

    static ConnectivityNotifier getNotifier() {
        return notifier;
    }

    boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) NCMB.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network the result is null, which counts as offline.
        return info != null && info.isConnected();
    }

    void addListener(final ConnectivityListener listener, Context context) {
        // Each call registers a separate anonymous receiver on the given context for
        // CONNECTIVITY_ACTION.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.networkConnectivityStatusChanged(intent);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
