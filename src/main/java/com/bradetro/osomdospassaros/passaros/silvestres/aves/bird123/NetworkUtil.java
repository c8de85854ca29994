/*
 * Answers whether there is a connected active network. It reports false when no context has been
 * stored yet or no network is active.
 */
package com.bradetro.osomdospassaros.passaros.silvestres.aves.bird123;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, as ConnectivityManager reports it.
 */
public class NetworkUtil {
    /** The app's context; AudioCacheService sets it when it is created. */
    static Context context;

    public static boolean isOnline() {
        // AudioScreen.onCreate stores the application context here before its first request.
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
