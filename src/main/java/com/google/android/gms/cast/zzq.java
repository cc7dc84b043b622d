package com.google.android.gms.cast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Failure listener tied to one service: logs the connection result, then hands control back to the
 * service.
 */
final class zzq implements GoogleApiClient.OnConnectionFailedListener {
    private CastRemoteDisplayLocalService a;

    zzq(CastRemoteDisplayLocalService service) {
        this.a = service;
    }

    public final void onConnectionFailed(ConnectionResult result) {
        // The capacity 19 is the length of "Connection failed: ", plus the result's text length,
        // so the builder never has to grow.
        CastRemoteDisplayLocalService.access$1000(this.a, new StringBuilder(String.valueOf(result).length() + 19).append("Connection failed: ").append(result).toString());
        CastRemoteDisplayLocalService.access$1300(this.a);
    }
}
