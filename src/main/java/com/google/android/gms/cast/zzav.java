package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Sends a one-element array holding the item id. The id is looked up through the player before
 * anything is sent.
 */
final class zzav extends RemoteMediaPlayer.zzb {
    private JSONObject d;
    private GoogleApiClient c;
    private int b;
    private RemoteMediaPlayer e;

    zzav(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, int itemId, GoogleApiClient requestClient, JSONObject customData) {
        this.e = remoteMediaPlayer;
        this.b = itemId;
        this.c = requestClient;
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
            // When the lookup returns -1, the request finishes at once with status 0 and nothing
            // is sent.
            if (RemoteMediaPlayer.access$200(this.e, this.b) == -1) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(0)));
                return;
            }
            // Assigned only after the check, so the early return never leaves c.a set.
            this.e.c.a = this.c;
            try {
                this.e.b.zza(this.a, new int[]{this.b}, this.d);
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
