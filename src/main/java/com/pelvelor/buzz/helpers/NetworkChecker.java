/*
 * Reports whether the device currently has an active network that is connected, using the system
 * ConnectivityManager.
 */
package com.pelvelor.buzz.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has an active, connected network.
 */
public class NetworkChecker {
    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the connectivity service is unavailable, the result is "no network" rather than an
        // exception.
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Having no active network, or one that is still connecting, both give false.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
