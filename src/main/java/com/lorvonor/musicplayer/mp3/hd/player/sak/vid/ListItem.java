/*
 * Gives list rows an int kind through getType; the code shown casts only TYPE_DATA rows to their
 * data class.
 */
package com.lorvonor.musicplayer.mp3.hd.player.sak.vid;

public interface ListItem {
    public static final int TYPE_AD_ADV_CONTENT = 2;
    public static final int TYPE_AD_EXP = 1;
    public static final int TYPE_DATA = 0;

    int getType();
}
