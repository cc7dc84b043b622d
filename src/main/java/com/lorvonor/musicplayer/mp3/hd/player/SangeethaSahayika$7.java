package com.lorvonor.musicplayer.mp3.hd.player;

import android.content.DialogInterface;

/**
 * Closes the dialog it belongs to, whatever button was pressed.
 */
final class SangeethaSahayika$7 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
