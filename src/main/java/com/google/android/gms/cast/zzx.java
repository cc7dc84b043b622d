package com.google.android.gms.cast;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class zzx implements ResultCallback {
    private CastRemoteDisplayLocalService a;

    zzx(CastRemoteDisplayLocalService service) {
        this.a = service;
    }

    /**
     * The result is cast to a session result. Success and failure differ only in the log line;
     * access$2000 runs in both cases.
     */
    public final void onResult(Result result) {
        if (((CastRemoteDisplay.CastRemoteDisplaySessionResult) result).getStatus().isSuccess()) {
            CastRemoteDisplayLocalService.access$600(this.a, "remote display stopped");
        } else {
            CastRemoteDisplayLocalService.access$600(this.a, "Unable to stop the remote display, result unsuccessful");
        }
        CastRemoteDisplayLocalService.access$2000(this.a);
    }
}
