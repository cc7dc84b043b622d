package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayi;

/**
 * Passes applicationId and sessionId to the client. Either IllegalArgumentException or
 * IllegalStateException ends the request through zzad(2001).
 */
final class zzf extends zzayi {
    private String a;
    private String b;

    zzf(GoogleApiClient googleApiClient, String applicationId, String sessionId) {
        this.a = applicationId;
        this.b = sessionId;
        super(googleApiClient);
    }

    @Override
    public final void zza(zzaxx client) {
        try {
            client.zza(this.a, this.b, this);
        } catch (IllegalArgumentException e) {
            zzad(2001);
            return;
        } catch (IllegalStateException e) {
            zzad(2001);
            return;
        }
    }
}
