package com.google.android.gms.cast;

final class zzt implements Runnable {
    private CastRemoteDisplayLocalService b;
    private boolean a;

    /**
     * Captures the flag so the call can be posted and run later.
     */
    zzt(CastRemoteDisplayLocalService service, boolean enabled) {
        this.b = service;
        this.a = enabled;
    }

    public final void run() {
        CastRemoteDisplayLocalService.access$700(this.b, this.a);
    }
}
