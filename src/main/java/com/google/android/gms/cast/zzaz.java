package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends only the custom data, through b.zzb. No other argument is taken.
 */
final class zzaz extends RemoteMediaPlayer.zzb {
    private JSONObject c;
    private GoogleApiClient b;
    private RemoteMediaPlayer d;

    zzaz(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient requestClient, JSONObject customData) {
        this.d = remoteMediaPlayer;
        this.b = requestClient;
        this.c = customData;
        super(googleApiClient);
    }

    @Override
    protected final void zza(Api.zzb clientImpl) {
        a();
    }

    @Override
    protected final void a() {
        // c.a is bound to requestClient only while the lock is held, and finally clears it on
        // every path. IOException and zzayr both yield 2100.
        synchronized (this.d.a) {
            this.d.c.a = this.b;
            try {
                this.d.b.zzb(this.a, this.c);
            } catch (IOException e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } catch (zzayr e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                this.d.c.a = null;
            }
        }
    }
}
