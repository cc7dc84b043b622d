package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection that is up or coming up. Needs the
 * ACCESS_NETWORK_STATE permission.
 */
public class connectionDetector {

    private final Context context;

    public connectionDetector(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @SuppressWarnings("deprecation")
    public boolean isConnectingToInternet() {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnectedOrConnecting();
        } catch (SecurityException e) {
            // Without the permission the state is unknown; treat it as offline.
            return false;
        }
    }
}
