package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayi;

/**
 * Calls client.zza with a fixed first argument. An IllegalStateException ends it via zzad(2001).
 */
final class zzk extends zzayi {
    zzk(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public final void zza(zzaxx client) {
        try {
            client.zza("", this);
        } catch (IllegalStateException e) {
            zzad(2001);
        }
    }
}
