/*
 * Immutable holder for one song's edited tag values: artist, album, title, album-art file, path,
 * id, track, year and lyrics. The constructor sets every field once, and each field is exposed as
 * a public final field.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import java.io.File;

public class MusicMetaData {


    public final String New_Artist_Name;

    public final String New_Album_Name;


    public final String New_Title;

    public final File Album_Art;

    public final String SongPath;

    public final long SongID;

    public final int track;
    public final int year;
    public final String Lyrics;

    /**
     * No argument is checked, so null strings, a null file and zero or negative numbers are stored
     * exactly as passed.
     */
    public MusicMetaData(String New_Artist_Name, String New_Album_Name, String New_Title, File Album_Art, String SongPath, long SongID, int track, int year, String Lyrics) {
        this.New_Artist_Name = New_Artist_Name;
        this.New_Album_Name = New_Album_Name;
        this.New_Title = New_Title;
        this.Album_Art = Album_Art;
        this.SongPath = SongPath;
        this.SongID = SongID;
        this.track = track;
        this.year = year;
        this.Lyrics = Lyrics;
    }

}
