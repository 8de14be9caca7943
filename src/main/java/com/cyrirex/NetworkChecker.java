/*
 * MediaResolver asks it before it registers for a download and reports ERROR_NO_NETWORK when it
 * answers false; the state is read at call time and nothing is kept.
 */
package com.cyrirex;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the network can be used: the running application's ConnectivityManager has an
 * active network and it is connected. No Context is handed in: the application is taken from the
 * framework.
 */
public final class NetworkChecker {
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when there is no default network.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
