package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.zzayr;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Moves one queue item to newIndex. It sends the item's id together with the id of the item it
 * should end up before.
 */
final class zzax extends RemoteMediaPlayer.zzb {
    private GoogleApiClient d;
    private int b;
    private int c;
    private JSONObject e;
    private RemoteMediaPlayer f;

    zzax(RemoteMediaPlayer remoteMediaPlayer, GoogleApiClient googleApiClient, int itemId, int newIndex, GoogleApiClient requestClient, JSONObject customData) {
        this.f = remoteMediaPlayer;
        this.b = itemId;
        this.c = newIndex;
        this.d = requestClient;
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
            int index = RemoteMediaPlayer.access$200(this.f, this.b);
            // Three cases send nothing. An unknown item id gives status 0, a negative newIndex
            // gives 2001 naming the value, and an item already at newIndex gives status 0.
            if (index == -1) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(0)));
            } else if (this.c < 0) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(2001, String.format(Locale.ROOT, "Invalid request: Invalid newIndex %d.", new Object[]{Integer.valueOf(this.c)}))));
            } else if (index == this.c) {
                setResult((RemoteMediaPlayer.MediaChannelResult) zzb(new Status(0)));
            } else {
                // the moved item is inserted before the item found at this position
                if (this.c > index) {
                    // Removing the item shifts everything after its old slot down by one, so the
                    // anchor sits one further along. Example: in queue A B C D E, moving B (index
                    // 1) to 3 uses index 4, E, as anchor, giving A C D B E.
                    index = this.c + 1;
                } else {
                    index = this.c;
                }
                int itemId;
                MediaQueueItem queueItem = this.f.getMediaStatus().getQueueItem(index);
                if (queueItem == null) {
                    // When no item is found at the anchor position, 0 is sent as the anchor id.
                    itemId = 0;
                } else {
                    itemId = queueItem.getItemId();
                }
                this.f.c.a = this.d;
                try {
                    this.f.b.zza(this.a, new int[]{this.b}, itemId, this.e);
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
}
