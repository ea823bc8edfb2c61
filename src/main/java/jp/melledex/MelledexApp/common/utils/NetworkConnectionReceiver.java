/*
 * Broadcast receiver that, on each broadcast it gets, checks ConnectivityManager for an active
 * network and records the outcome in commonApp.isConnect. When there is no active network it also
 * has the basic model show the offline message, so every broadcast received while offline triggers
 * that message again.
 */
package jp.melledex.MelledexApp.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.melledex.MelledexApp.common.CommonApp;

public class NetworkConnectionReceiver extends BroadcastReceiver {

    CommonApp commonApp;

    public NetworkConnectionReceiver(CommonApp commonApp) {
        this.commonApp = commonApp;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no default network is active, which is treated as
        // offline.
        if(ni==null) {
            // ネットワーク未接続
            commonApp.isConnect = false;
            commonApp.getModelBasic().eventShowOfflineMessage();
        } else {
            // ネットワーク接続OK
            commonApp.isConnect = true;
        }
    }
}
