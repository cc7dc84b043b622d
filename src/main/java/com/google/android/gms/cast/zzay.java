package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends only the custom data, through b.zza. No other argument is taken.
 */
final class zzay extends RemoteMediaPlayer.zzb {
    private GoogleApiClient b;
    private JSONObject c;
    private RemoteMediaPlayer d;

    zzay(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient requestClient, JSONObject customData) {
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
        // c.a carries requestClient only during the send, and finally clears it whether the call
        // succeeds or throws. IOException and zzayr both yield 2100.
        synchronized (this.d.a) {
            this.d.c.a = this.b;
            try {
                this.d.b.zza(this.a, this.c);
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
