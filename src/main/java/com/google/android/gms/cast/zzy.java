package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

final class zzy implements GoogleApiClient.ConnectionCallbacks {
    private CastRemoteDisplayLocalService a;

    zzy(CastRemoteDisplayLocalService service) {
        this.a = service;
    }

    /**
     * Unlike suspension, a successful connection is logged and then forwarded to the service.
     */
    public final void onConnected(Bundle connectionHint) {
        CastRemoteDisplayLocalService.access$600(this.a, "onConnected");
        CastRemoteDisplayLocalService.access$2100(this.a);
    }

    /**
     * A suspension is only logged, with this listener's identity and the cause code. Nothing is
     * retried here.
     */
    public final void onConnectionSuspended(int cause) {
        CastRemoteDisplayLocalService.a.zzf(String.format("[Instance: %s] ConnectionSuspended %d", new Object[]{this, Integer.valueOf(cause)}));
    }
}
