package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzaxx;

/**
 * Launches by application id with default options, except that relaunch-if-running is forced to
 * false.
 */
final class zzg extends Cast.zza {
    private String a;

    zzg(GoogleApiClient googleApiClient, String applicationId) {
        this.a = applicationId;
        super(googleApiClient);
    }

    @Override
    public final void zza(Api.zzb clientImpl) {
        a((zzaxx) clientImpl);
    }

    @Override
    public final void a(zzaxx client) {
        try {
            String applicationId = this.a;
            LaunchOptions launchOptions = new LaunchOptions();
            launchOptions.setRelaunchIfRunning(false);
            client.zza(applicationId, launchOptions, this);
        } catch (IllegalStateException e) {
            zzad(2001);
        }
    }
}
