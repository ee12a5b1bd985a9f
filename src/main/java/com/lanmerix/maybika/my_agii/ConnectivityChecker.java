/*
 * Answers whether a network is connected, and answers false until init has stored the connectivity
 * manager.
 */
package com.lanmerix.maybika.my_agii;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network; reports none until the app's start calls init.
 */
final class ConnectivityChecker {
    private static volatile ConnectivityManager manager;

    private ConnectivityChecker() {
    }

    static void init(final Context context) {
        // The application context is used, so the stored manager does not keep an activity alive.
        manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static boolean isConnected() {
        // Read once into a local so the null check and the call below see the same value.
        final ConnectivityManager connectivity = manager;
        if (connectivity == null) {
            return false;
        }
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
