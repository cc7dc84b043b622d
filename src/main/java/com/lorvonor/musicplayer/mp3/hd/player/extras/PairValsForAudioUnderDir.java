package com.lorvonor.musicplayer.mp3.hd.player.extras;

/**
 * getIds returns the stored array itself, so callers share it.
 */
public class PairValsForAudioUnderDir
{

    private final long[] ids;

    private final int pos;

    public PairValsForAudioUnderDir(long[] ids, int pos)
    {
        this.ids = ids;
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }

    public long[] getIds() {
        return ids;
    }
}
