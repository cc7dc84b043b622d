package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Passes a position and an int state with custom data to the four-argument zza. Neither value is
 * checked here.
 */
final class zzbb extends RemoteMediaPlayer.zzb {
    private GoogleApiClient b;
    private long c;
    private int d;
    private JSONObject e;
    private RemoteMediaPlayer f;

    zzbb(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient requestClient, long position, int state, JSONObject customData) {
        this.f = remoteMediaPlayer;
        this.b = requestClient;
        this.c = position;
        this.d = state;
        this.e = customData;
        super(googleApiClient);
    }

    @Override
    protected final void zza(Api.zzb clientImpl) {
        a();
    }

    @Override
    protected final void a() {
        synchronized (this.f.a) {
            // Set under the player's a monitor and always reset in finally, so c.a is never left
            // holding this client. Send failures become 2100.
            this.f.c.a = this.b;
            try {
                this.f.b.zza(this.a, this.c, this.d, this.e);
            } catch (IOException e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } catch (zzayr e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                this.f.c.a = null;
            }
        }
    }
}
