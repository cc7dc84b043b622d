package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends the muted flag with custom data.
 */
final class zzbd extends RemoteMediaPlayer.zzb {
    private GoogleApiClient b;
    private boolean c;
    private JSONObject d;
    private RemoteMediaPlayer e;

    zzbd(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient requestClient, boolean muted, JSONObject customData) {
        this.e = remoteMediaPlayer;
        this.b = requestClient;
        this.c = muted;
        this.d = customData;
        super(googleApiClient);
    }

    @Override
    protected final void zza(Api.zzb clientImpl) {
        a();
    }

    @Override
    protected final void a() {
        synchronized (this.e.a) {
            // c.a is bound to requestClient while the lock is held and cleared in finally, so a
            // failing send cannot leave it set. IOException and zzayr both map to 2100.
            this.e.c.a = this.b;
            try {
                this.e.b.zza(this.a, this.c, this.d);
            } catch (IOException e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } catch (zzayr e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                this.e.c.a = null;
            }
        }
    }
}
