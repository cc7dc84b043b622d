package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

/**
 * Result holding only a status. getCustomData always returns null.
 */
final class zzbh implements RemoteMediaPlayer.MediaChannelResult {
    private Status a;

    zzbh(Status status) {
        this.a = status;
    }

    public final JSONObject getCustomData() {
        return null;
    }

    public final Status getStatus() {
        return this.a;
    }
}
