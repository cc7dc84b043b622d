package com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr;

import android.media.MediaPlayer;

/**
 * Holds the one MediaPlayer that plays videos. After release a fresh one takes its place, so
 * mediaPlayer is never null.
 */
public class MediaManager {
    private static MediaManager instance;

    public MediaPlayer mediaPlayer;

    private MediaManager() {
        mediaPlayer = new MediaPlayer();
    }

    public static synchronized MediaManager instance() {
        if (instance == null) {
            instance = new MediaManager();
        }
        return instance;
    }

    /**
     * Frees the player and puts an idle one in its place.
     */
    synchronized void releaseMediaPlayer() {
        try {
            mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer = new MediaPlayer();
    }
}
