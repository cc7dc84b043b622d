package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzaxx;

/**
 * Launches with caller-supplied LaunchOptions passed through unchanged.
 */
final class zzh extends Cast.zza {
    private String a;
    private LaunchOptions b;

    zzh(GoogleApiClient googleApiClient, String applicationId, LaunchOptions launchOptions) {
        this.a = applicationId;
        this.b = launchOptions;
        super(googleApiClient);
    }

    @Override
    public final void zza(Api.zzb clientImpl) {
        a((zzaxx) clientImpl);
    }

    @Override
    public final void a(zzaxx client) {
        try {
            client.zza(this.a, this.b, this);
        } catch (IllegalStateException e) {
            zzad(2001);
        }
    }
}
