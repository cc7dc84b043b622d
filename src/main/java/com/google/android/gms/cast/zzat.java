package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Load request. Media info, autoplay flag, start position, track ids and custom data are passed to
 * b.zza unchanged.
 */
final class zzat extends RemoteMediaPlayer.zzb {
    private GoogleApiClient b;
    private MediaInfo c;
    private boolean d;
    private long e;
    private long[] f;
    private JSONObject g;
    private RemoteMediaPlayer h;

    zzat(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, GoogleApiClient requestClient, MediaInfo mediaInfo, boolean autoplay, long position, long[] trackIds, JSONObject customData) {
        this.h = remoteMediaPlayer;
        this.b = requestClient;
        this.c = mediaInfo;
        this.d = autoplay;
        this.e = position;
        this.f = trackIds;
        this.g = customData;
        super(googleApiClient);
    }

    @Override
    protected final void zza(Api.zzb clientImpl) {
        a();
    }

    @Override
    protected final void a() {
        // c.a holds requestClient only while the lock is held and the call runs. The finally block
        // resets it to null.
        synchronized (this.h.a) {
            this.h.c.a = this.b;
            try {
                this.h.b.zza(this.a, this.c, this.d, this.e, this.f, this.g);
            } catch (IOException e) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2100)));
            } finally {
                this.h.c.a = null;
            }
        }
    }
}
