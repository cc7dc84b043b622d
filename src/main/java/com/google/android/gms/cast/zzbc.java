package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The double volume goes to b.zza with no range check here.
 */
final class zzbc extends RemoteMediaPlayer.zzb {
    private GoogleApiClient b;
    private double c;
    private JSONObject d;
    private RemoteMediaPlayer e;

    zzbc(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient requestClient, double volume, JSONObject customData) {
        this.e = remoteMediaPlayer;
        this.b = requestClient;
        this.c = volume;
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
            // c.a holds requestClient only for this call, and finally clears it.
            this.e.c.a = this.b;
            try {
                this.e.b.zza(this.a, this.c, this.d);
            } catch (IllegalArgumentException e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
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
