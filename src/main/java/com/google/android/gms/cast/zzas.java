package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Request whose work all runs in a(). An IOException or zzayr from the send becomes a 2100 result
 * instead of reaching the caller.
 */
final class zzas extends RemoteMediaPlayer.zzb {
    private GoogleApiClient b;
    private JSONObject c;
    private RemoteMediaPlayer d;

    zzas(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient requestClient, JSONObject customData) {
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
        // While the player's a monitor is held, c.a carries this request's client. The finally
        // block always resets it to null, even when the send throws.
        synchronized (this.d.a) {
            this.d.c.a = this.b;
            try {
                this.d.b.zza(this.a, 0, -1, null, 1, null, this.c);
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
