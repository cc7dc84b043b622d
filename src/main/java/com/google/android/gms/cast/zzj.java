package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayi;

/**
 * Calls client.zzb with this request. An IllegalStateException ends it via zzad(2001).
 */
final class zzj extends zzayi {
    zzj(GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    public final void zza(zzaxx client) {
        try {
            client.zzb(this);
        } catch (IllegalStateException e) {
            zzad(2001);
        }
    }
}
