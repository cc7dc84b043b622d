package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Like zzav, but the item id and a start position go to the seven-argument zza.
 */
final class zzaw extends RemoteMediaPlayer.zzb {
    private GoogleApiClient c;
    private RemoteMediaPlayer f;
    private int b;
    private long d;
    private JSONObject e;

    zzaw(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, int itemId, GoogleApiClient requestClient, long position, JSONObject customData) {
        this.f = remoteMediaPlayer;
        this.b = itemId;
        this.c = requestClient;
        this.d = position;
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
            // An id the lookup returns -1 for completes with status 0 without sending, and c.a is
            // not touched on that path.
            if (RemoteMediaPlayer.access$200(this.f, this.b) == -1) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(0)));
                return;
            }
            this.f.c.a = this.c;
            try {
                // IOException and zzayr from the send become a 2100 result. The finally block
                // clears c.a either way.
                this.f.b.zza(this.a, this.b, this.d, null, 0, null, this.e);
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
