package com.google.android.gms.cast;

final class zzu implements Runnable {
    private CastRemoteDisplayLocalService b;
    private CastRemoteDisplayLocalService.NotificationSettings a;

    /**
     * Holds the notification settings so they can be applied when this Runnable runs later.
     */
    zzu(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings notificationSettings) {
        this.b = service;
        this.a = notificationSettings;
    }

    public final void run() {
        CastRemoteDisplayLocalService.access$500(this.b, this.a);
    }
}
