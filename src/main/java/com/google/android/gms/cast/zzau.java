package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends one int through the same seven-argument zza that zzas uses. The fifth slot is 0 instead of
 * 1, and the boxed value goes in the sixth.
 */
final class zzau extends RemoteMediaPlayer.zzb {
    private GoogleApiClient b;
    private int c;
    private JSONObject d;
    private RemoteMediaPlayer e;

    zzau(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient requestClient, int value, JSONObject customData) {
        this.e = remoteMediaPlayer;
        this.b = requestClient;
        this.c = value;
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
            // Set under the lock and cleared in finally, so a later request never sees this
            // client. IOException and zzayr both map to 2100.
            this.e.c.a = this.b;
            try {
                this.e.b.zza(this.a, 0, -1, null, 0, Integer.valueOf(this.c), this.d);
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
