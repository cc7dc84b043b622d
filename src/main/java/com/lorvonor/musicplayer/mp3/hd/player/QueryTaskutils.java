/*
 * Captures the arguments of one ContentResolver query so it can be built in one place and run
 * later. runQuery passes them unchanged and returns the resolver's cursor, which may be null and
 * which the caller closes.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class QueryTaskutils {
    /**
     * Caller-set tag, for example 3 from buildPlaylistQuery.
     */
    public int type;
    private final Uri uri;
    private final String[] projection;
    private final String selection;
    private final String[] selectionArgs;
    private final String sortOrder;

    public QueryTaskutils(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
    }

    public Cursor runQuery(ContentResolver resolver) {
        return resolver.query(this.uri, this.projection, this.selection, this.selectionArgs, this.sortOrder);
    }
}
