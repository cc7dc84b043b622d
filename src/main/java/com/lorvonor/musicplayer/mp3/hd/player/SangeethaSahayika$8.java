package com.lorvonor.musicplayer.mp3.hd.player;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * Handles the options menu for one track. Each item index maps to an action, and the id is wrapped
 * in a one-element array.
 */
final class SangeethaSahayika$8 implements DialogInterface.OnClickListener {
    final Context context;
    final long id;

    SangeethaSahayika$8(Context context, long id) {
        this.context = context;
        this.id = id;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Items 3 to 6 return before the explicit dismiss at the end. Every other handled item,
        // and only those, falls through to it.
        switch (which) {
            case 0:
                // Playback is posted so it starts after this click callback has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        SangeethaSahayika.playAll(context, new long[]{id}, 0);
                    }
                });
                break;
            case 1:
                SangeethaSahayika.addToCurrentPlaylist(context, new long[]{this.id}, 2);
                break;
            case 2:
                SangeethaSahayika.addToCurrentPlaylist(context, new long[]{this.id}, 3);
                break;
            case 3:
                SangeethaSahayika.addToPlaylist(context, new long[]{this.id});
                return;
            case 4:
                SangeethaSahayika.sendbyId(context, new long[]{this.id}, false);
                return;
            case 5:
                SangeethaSahayika.deleteByIds((Activity) context, new long[]{this.id}, false);
                return;
            case 6:
                SangeethaSahayika.cutSong(context, this.id);
                return;
            case 7:
                SangeethaSahayika.setRingtone(context, this.id);
                break;
            case 8:
                SangeethaSahayika.getDetailsFrmId(context, this.id, false);
                break;
            default:
                return;
        }
        dialog.dismiss();
    }
}
