/*
 * Names the platform media-content-control permission as a constant for code in this package.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

public final class Manifest {
    public static final class permission {
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
