package com.google.android.gms.cast;

final class zzr implements Runnable {
    private CastRemoteDisplayLocalService a;

    zzr(CastRemoteDisplayLocalService service) {
        this.a = service;
    }

    /**
     * Deferred check: if the service's t flag is still false when this runs, the service stops
     * itself.
     */
    public final void run() {
        CastRemoteDisplayLocalService.access$600(this.a, new StringBuilder("onCreate after delay. The local service been started: ").append(this.a.t).toString());
        if (!this.a.t) {
            CastRemoteDisplayLocalService.access$1000(this.a, "The local service has not been been started, stopping it");
            this.a.stopSelf();
        }
    }
}
