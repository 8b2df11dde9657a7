package com.tortavex.sholawat.tarhim.mp3.offline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read through the application context.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /** True when there is an active network and it is connected. */
    public static boolean isConnected() {
        // With no active network the info is null, which counts as not connected.
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when there is an active network and it is available. */
    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // A network can be available while it is not yet connected. Use isConnected before moving
        // data.
        return info != null && info.isAvailable();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
