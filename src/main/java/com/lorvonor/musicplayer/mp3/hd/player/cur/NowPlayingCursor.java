package com.lorvonor.musicplayer.mp3.hd.player.cur;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The playback service's queue as a Cursor, one row per queue entry in queue order, so a row's
 * position is its queue position. Columns: _id (the audio id), title, artist, duration (ms) and
 * album_id, read from MediaStore.Audio.Media. An entry whose song is no longer in the MediaStore
 * keeps its row, with "&lt;unknown&gt;" title and artist, duration 0 and album_id -1, so the
 * positions still match the queue. The rows are read when the cursor is made; requery reads them
 * again.
 */
public class NowPlayingCursor extends AbstractCursor {

    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID
    };
    private static final int COL_ID = 0, COL_TITLE = 1, COL_ARTIST = 2, COL_DURATION = 3, COL_ALBUM_ID = 4;
    /**
     * Ids per query, so the selection stays well inside SQLite's statement limits.
     */
    private static final int CHUNK = 500;

    private final Context context;
    private final IMediaPlaybackService service;
    private final ArrayList<Object[]> rows = new ArrayList<>();

    /**
     * Reads the queue of the given service (SangeethaSahayika.sService). A null service gives an
     * empty cursor.
     */
    public NowPlayingCursor(Context context, IMediaPlaybackService service) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.service = service;
        load();
    }

    private void load() {
        rows.clear();
        long[] queue = null;
        if (service != null) {
            try {
                queue = service.getQueue();
            } catch (RuntimeException e) {
                // The service went away.
                e.printStackTrace();
            }
        }
        if (queue == null || queue.length == 0) {
            return;
        }
        HashMap<Long, Object[]> songs = querySongs(queue);
        for (long id : queue) {
            Object[] song = songs.get(id);
            if (song == null) {
                song = new Object[]{id, MediaStore.UNKNOWN_STRING, MediaStore.UNKNOWN_STRING, 0L, -1L};
            }
            // Each entry gets its own row: the same song may be queued twice.
            rows.add(song.clone());
        }
    }

    private HashMap<Long, Object[]> querySongs(long[] ids) {
        HashMap<Long, Object[]> songs = new HashMap<>();
        for (int start = 0; start < ids.length; start += CHUNK) {
            int end = Math.min(ids.length, start + CHUNK);
            String[] args = new String[end - start];
            for (int i = start; i < end; i++) {
                args[i - start] = String.valueOf(ids[i]);
            }
            String where = MediaStore.Audio.Media._ID + " IN (" + SangeethaSahayika.placeholders(args.length) + ")";
            Cursor c = null;
            try {
                c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        COLUMNS, where, args, null);
                if (c == null) {
                    continue;
                }
                while (c.moveToNext()) {
                    long id = c.getLong(COL_ID);
                    songs.put(id, new Object[]{
                            id,
                            c.isNull(COL_TITLE) ? MediaStore.UNKNOWN_STRING : c.getString(COL_TITLE),
                            c.isNull(COL_ARTIST) ? MediaStore.UNKNOWN_STRING : c.getString(COL_ARTIST),
                            c.getLong(COL_DURATION),
                            c.isNull(COL_ALBUM_ID) ? -1L : c.getLong(COL_ALBUM_ID)
                    });
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return songs;
    }

    /**
     * Removes the entry at this queue position from the service's queue and, when the service
     * removed it, from this cursor's rows. Returns whether it was removed.
     */
    public boolean removeItem(int queuePosition) {
        if (queuePosition < 0 || queuePosition >= rows.size() || service == null) {
            return false;
        }
        try {
            if (service.removeTracks(queuePosition, queuePosition) == 0) {
                return false;
            }
        } catch (RemoteException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        rows.remove(queuePosition);
        // The cursor stays on the row it was on, or before the first row when that row is gone.
        if (mPos == queuePosition) {
            mPos = -1;
        } else if (mPos > queuePosition) {
            mPos--;
        }
        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean requery() {
        if (isClosed()) {
            return false;
        }
        load();
        mPos = -1;
        return super.requery();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return COLUMNS.clone();
    }

    private Object value(int column) {
        if (mPos < 0 || mPos >= rows.size()) {
            throw new android.database.CursorIndexOutOfBoundsException(mPos, rows.size());
        }
        if (column < 0 || column >= COLUMNS.length) {
            throw new IllegalArgumentException("No column " + column);
        }
        return rows.get(mPos)[column];
    }

    @Override
    public String getString(int column) {
        Object v = value(column);
        return v == null ? null : v.toString();
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        Object v = value(column);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(v.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public float getFloat(int column) {
        return getLong(column);
    }

    @Override
    public double getDouble(int column) {
        return getLong(column);
    }

    @Override
    public int getType(int column) {
        Object v = value(column);
        if (v == null) {
            return FIELD_TYPE_NULL;
        }
        return v instanceof Number ? FIELD_TYPE_INTEGER : FIELD_TYPE_STRING;
    }

    @Override
    public boolean isNull(int column) {
        return value(column) == null;
    }
}
