package com.lorvonor.musicplayer.mp3.hd.player.testutil;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorvonor.musicplayer.mp3.hd.player.host.MediaScannerStandIn;
import com.lorvonor.musicplayer.mp3.hd.player.host.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The phone parts Robolectric lacks, set up for a test: the MediaStore stand-in under the
 * authority "media", the media scanner's broadcast receiver, and media info for
 * ShadowMediaPlayer giving each file its real duration.
 * Usage: make files with MadeTracks, then {@code MediaHost.setUpAndScan()}.
 */
public final class MediaHost {
    private MediaHost() {
    }

    public static MediaStoreProvider setUp() {
        Context app = RuntimeEnvironment.getApplication();
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MediaScannerStandIn.register(app);
        ShadowMediaPlayer.setMediaInfoProvider(MediaHost::mediaInfo);
        return provider;
    }

    /** Grants the runtime permissions that the app asks for, as a user would. */
    public static void grantPermissions() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.RECORD_AUDIO");
    }

    /** setUp, then a scan of the whole storage. Returns the number of media files found. */
    public static int setUpAndScan() {
        setUp();
        return scan();
    }

    public static int scan() {
        return MediaScannerStandIn.scanStorage(RuntimeEnvironment.getApplication());
    }

    /** The MediaStore id of a scanned file (audio, video or image), or -1. */
    public static long idOf(File file) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{"_id"}, "_data=?", new String[]{file.getPath()}, null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            if (c != null) c.close();
        }
    }

    /** The file behind a data source: a path, a file:// URI or a content://media URI. */
    public static File fileOf(String source) {
        if (source == null) return null;
        if (source.startsWith("file://")) return new File(Uri.parse(source).getPath());
        if (!source.startsWith("content://")) return new File(source);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(source), new String[]{"_data"}, null, null, null);
        try {
            return c != null && c.moveToFirst() && c.getString(0) != null ? new File(c.getString(0)) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Null (ShadowMediaPlayer then refuses the source) when the file is missing or unreadable. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource dataSource) {
        File file = fileOf(sourceString(dataSource));
        long ms = file == null || !file.isFile() ? -1 : MediaScannerStandIn.readDurationMs(file);
        return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) ms, 0);
    }

    private static String sourceString(DataSource dataSource) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
