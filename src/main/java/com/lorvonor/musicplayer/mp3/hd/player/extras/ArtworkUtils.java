package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Album art kept by the MediaStore under content://media/external/audio/albumart/&lt;album id&gt;.
 */
public class ArtworkUtils {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * True when the MediaStore has art for the album: the art can be opened, or its row names a
     * file that exists.
     */
    public static boolean isArtAvail(Context context, long albumId) {
        if (albumId < 0) {
            return false;
        }
        Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
        ContentResolver resolver = context.getContentResolver();
        try {
            ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
            if (fd != null) {
                fd.close();
                return true;
            }
        } catch (Exception e) {
            // Not openable: fall back to the row's file below.
        }
        String path = artPath(resolver, uri);
        return path != null && new File(path).exists();
    }

    /**
     * Deletes the album's art row, so the MediaStore stops serving the old picture. abyutils
     * passes MusicMetaData.SongID here, which Activity_edit_albumart fills with the album id. The
     * picture file itself is left alone: it may be the very image the user picked as new art.
     */
    public static void deleteArtwork(Context context, long albumId) {
        if (albumId < 0) {
            return;
        }
        try {
            context.getContentResolver().delete(ContentUris.withAppendedId(ALBUM_ART_URI, albumId), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String artPath(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{"_data"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // No such row or no provider.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
