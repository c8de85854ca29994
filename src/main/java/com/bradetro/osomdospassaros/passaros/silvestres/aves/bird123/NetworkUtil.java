package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity.
 */
final class NetworkUtil {
    private static Context appContext;

    private NetworkUtil() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isOnline() {
        ConnectivityManager manager = appContext != null
                ? (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
