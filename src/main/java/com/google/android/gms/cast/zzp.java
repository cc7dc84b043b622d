package com.google.android.gms.cast;

import android.support.v7.media.MediaRouter;

final class zzp extends MediaRouter.Callback {
    private CastRemoteDisplayLocalService a;

    zzp(CastRemoteDisplayLocalService service) {
        this.a = service;
    }

    @Override
    public final void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        CastRemoteDisplayLocalService.access$600(this.a, "onRouteUnselected");
        if (this.a.n == null) {
            CastRemoteDisplayLocalService.access$600(this.a, "onRouteUnselected, no device was selected");
        } else if (CastDevice.getFromBundle(route.getExtras()).getDeviceId().equals(this.a.n.getDeviceId())) {
            CastRemoteDisplayLocalService.stopService();
        } else {
            CastRemoteDisplayLocalService.access$600(this.a, "onRouteUnselected, device does not match");
        }
    }
}
