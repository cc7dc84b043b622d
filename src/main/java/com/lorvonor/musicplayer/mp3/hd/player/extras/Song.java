/*
 * Immutable song record holding id, album id, title, track number and path. The no-argument
 * constructor fills -1 for numbers and empty strings for text. Only albumId and title are readable
 * outside the class.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

public class Song {

    private final long id;
    public final long albumId;
    public final String title;
    private final int track;
    private final String path;

    public Song() {

        this.id = -1;
        this.albumId = -1;
        this.title = "";
        this.track = -1;
        this.path = "";

    }

    public Song(
            final long id,
            final long albumId,
            final String title,
            final int track,
            final String path
    ) {
        this.id = id;
        this.albumId = albumId;
        this.title = title;
        this.track = track;
        this.path = path;
    }

}
