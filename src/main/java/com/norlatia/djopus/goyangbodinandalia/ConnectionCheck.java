package com.norlatia.djopus.goyangbodinandalia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService hands it the application context in
 * onCreate, since the service may run without the activity.
 */
final class ConnectionCheck {
    private static Context context;

    private ConnectionCheck() {
    }

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /**
     * True when the active network is connected. Without a context no network can be asked, and
     * the answer is false.
     */
    static boolean isConnected() {
        if ( context == null ) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
