package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

final class zzv implements CastRemoteDisplay.CastRemoteDisplaySessionCallbacks {
    zzv() {
    }

    public final void onRemoteDisplayEnded(Status status) {
        // Logs only the integer status code, then hands off to the service.
        CastRemoteDisplayLocalService.a.zzb(String.format("Cast screen has ended: %d", new Object[]{Integer.valueOf(status.getStatusCode())}));
        CastRemoteDisplayLocalService.access$1200();
    }
}
