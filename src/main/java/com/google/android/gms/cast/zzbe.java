package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

/**
 * Request with no arguments beyond the pending result itself.
 */
final class zzbe extends RemoteMediaPlayer.zzb {
    private GoogleApiClient b;
    private RemoteMediaPlayer c;

    zzbe(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient requestClient) {
        this.c = remoteMediaPlayer;
        this.b = requestClient;
        super(googleApiClient);
    }

    @Override
    protected final void zza(Api.zzb clientImpl) {
        a();
    }

    @Override
    protected final void a() {
        synchronized (this.c.a) {
            // Only IOException is caught and mapped to 2100. c.a is cleared in finally regardless.
            this.c.c.a = this.b;
            try {
                this.c.b.zza(this.a);
            } catch (IOException e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                this.c.c.a = null;
            }
        }
    }
}
