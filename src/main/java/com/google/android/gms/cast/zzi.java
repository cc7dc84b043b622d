package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzaxx;

/**
 * Passes applicationId and sessionId. The third argument, c, is always null because the
 * constructor sets it so.
 */
final class zzi extends Cast.zza {
    private String a;
    private String b;
    private zzz c;

    zzi(GoogleApiClient googleApiClient, String applicationId, String sessionId) {
        this.a = applicationId;
        this.b = sessionId;
        this.c = null;
        super(googleApiClient);
    }

    @Override
    public final void zza(Api.zzb clientImpl) {
        a((zzaxx) clientImpl);
    }

    @Override
    public final void a(zzaxx client) {
        try {
            client.zza(this.a, this.b, this.c, this);
        } catch (IllegalStateException e) {
            zzad(2001);
        }
    }
}
