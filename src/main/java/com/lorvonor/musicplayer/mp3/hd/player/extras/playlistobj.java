package com.lorvonor.musicplayer.mp3.hd.player.extras;

/**
 * One playlist row: its MediaStore id and name.
 */
public class playlistobj {

    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
