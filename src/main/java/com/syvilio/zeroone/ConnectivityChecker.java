/*
 * Answers whether the device has a connected active network, read through the context that
 * AndromoApplication stores in its onCreate.
 */
package com.syvilio.zeroone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
