package com.lorvonor.musicplayer.mp3.hd.player.sak.vid.plyr;

/**
 * Hears what happens in the video player. type is one of VideoPlayer's ACTION_ values: 3 pause,
 * 4 resume, 5 seek, 6 completion of the last video. path is the video's path, screen the player's
 * screen, and params hold the title.
 */
public interface Actionmore {
    void onEvent(int type, String path, int screen, Object... params);
}
