package com.google.android.gms.cast;

import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzaxx;
import com.google.android.gms.internal.zzayi;

final class zzl extends zzayi {
    private String a;

    zzl(GoogleApiClient googleApiClient, String sessionId) {
        this.a = sessionId;
        super(googleApiClient);
    }

    @Override
    public final void zza(zzaxx client) {
        // TextUtils.isEmpty is true for both null and "". Either value completes with a 2001
        // status, and the client is never called.
        if (TextUtils.isEmpty(this.a)) {
            setResult(zzb(new Status(2001, "IllegalArgument: sessionId cannot be null or empty", null)));
            return;
        }
        try {
            client.zza(this.a, this);
        } catch (IllegalStateException e) {
            zzad(2001);
        }
    }
}
