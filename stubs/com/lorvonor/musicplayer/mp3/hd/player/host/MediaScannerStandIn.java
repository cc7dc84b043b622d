/*
 * Stand-in for the phone's media scanner, which Robolectric lacks. It walks the device storage
 * and writes rows into the MediaStore (MediaStoreProvider): audio files with the title,
 * artist, album, genre, track, year and duration that jaudiotagger reads from them; video and
 * image files by name (an MP4 video's duration from its movie header). Like the phone's
 * scanner it answers Intent.ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts (data: a file:// URI of
 * a file or a folder) once register(Context) has been called.
 */
package com.lorvonor.musicplayer.mp3.hd.player.host;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.reference.GenreTypes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaScannerStandIn {
    private static final HashMap<String, String> MIME = new HashMap<>();
    private static final List<String> MP4_FAMILY = Arrays.asList("mp4", "m4v", "m4a", "3gp", "3gpp", "3g2", "mov");
    private static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");
    private static WeakReference<Context> registeredWith = new WeakReference<>(null);

    static {
        String[] pairs = {
                "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "ogg", "audio/ogg", "oga", "audio/ogg",
                "opus", "audio/ogg", "wav", "audio/x-wav", "flac", "audio/flac", "amr", "audio/amr",
                "wma", "audio/x-ms-wma", "mid", "audio/midi", "midi", "audio/midi", "mka", "audio/x-matroska",
                "aif", "audio/x-aiff", "aiff", "audio/x-aiff",
                "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "3gpp", "video/3gpp", "3g2", "video/3gpp2",
                "mkv", "video/x-matroska", "webm", "video/webm", "avi", "video/avi", "mov", "video/quicktime",
                "flv", "video/x-flv", "wmv", "video/x-ms-wmv", "ts", "video/mp2ts",
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "webp", "image/webp", "bmp", "image/x-ms-bmp"};
        for (int i = 0; i < pairs.length; i += 2) MIME.put(pairs[i], pairs[i + 1]);
        TAG_LOG.setLevel(Level.WARNING);
    }

    /** Answers the app's ACTION_MEDIA_SCANNER_SCAN_FILE broadcasts, as the phone's scanner does. */
    public static class ScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            if (data != null && "file".equals(data.getScheme()) && data.getPath() != null) {
                scanFile(context, new File(data.getPath()));
            }
        }
    }

    /** Registers the ScanReceiver once per application. Nothing goes in the manifest. */
    public static synchronized void register(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (registeredWith.get() == app) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(new ScanReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(new ScanReceiver(), filter);
        }
        registeredWith = new WeakReference<>(app);
    }

    /** Scans the whole device storage. Returns the number of media files found. */
    public static int scanStorage(Context context) {
        return scanDirectory(context, Environment.getExternalStorageDirectory());
    }

    /**
     * Adds or updates the rows of the media files under dir (changed files only), skipping
     * hidden folders and folders holding ".nomedia", and removes the rows of files under dir
     * that are gone. Returns the number of media files found.
     */
    public static int scanDirectory(Context context, File dir) {
        int found = walk(context, dir);
        ContentResolver resolver = context.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        String prefix = dir.getPath().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%";
        Cursor c = resolver.query(files, new String[]{"_id", "_data"}, "_data LIKE ? ESCAPE '\\'", new String[]{prefix}, null);
        if (c != null) {
            while (c.moveToNext()) {
                if (c.getString(1) == null || !new File(c.getString(1)).exists()) {
                    resolver.delete(ContentUris.withAppendedId(files, c.getLong(0)), null, null);
                }
            }
            c.close();
        }
        return found;
    }

    private static int walk(Context context, File dir) {
        File[] children = dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) return 0;
        Arrays.sort(children);
        int found = 0;
        for (File f : children) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                found += walk(context, f);
            } else if (mediaType(mimeType(f)) != 0) {
                scan(context, f, false);
                found++;
            }
        }
        return found;
    }

    /**
     * One scan request: a folder is scanned as by scanDirectory; a media file's row is added or
     * rewritten from the file; a file that is gone loses its row. Returns the row's URI, or
     * null when there is no row.
     */
    public static Uri scanFile(Context context, File file) {
        if (file.isDirectory()) {
            scanDirectory(context, file);
            return null;
        }
        if (!file.exists()) {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{file.getPath()});
            return null;
        }
        return scan(context, file, true);
    }

    private static Uri scan(Context context, File file, boolean always) {
        int type = mediaType(mimeType(file));
        if (type == 0) return null;
        Uri base = type == MediaStoreProvider.TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : type == MediaStoreProvider.TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        long id = -1;
        boolean unchanged = false;
        Cursor c = resolver.query(MediaStore.Files.getContentUri("external"), new String[]{"_id", "date_modified", "_size"},
                "_data=?", new String[]{file.getPath()}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
                unchanged = c.getLong(1) == file.lastModified() / 1000 && c.getLong(2) == file.length();
            }
            c.close();
        }
        if (id != -1 && unchanged && !always) return ContentUris.withAppendedId(base, id);
        ContentValues v = describe(file, type);
        if (id == -1) return resolver.insert(base, v);
        Uri uri = ContentUris.withAppendedId(base, id);
        resolver.update(uri, v, null, null);
        return uri;
    }

    /**
     * Rows written here never get width or height, and images get no datetaken. The phone's
     * scanner fills those columns for images and videos.
     */
    private static ContentValues describe(File file, int type) {
        ContentValues v = new ContentValues();
        String name = file.getName();
        v.put("_data", file.getPath());
        v.put("_size", file.length());
        v.put("date_modified", file.lastModified() / 1000);
        v.put("mime_type", mimeType(file));
        v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        if (type == MediaStoreProvider.TYPE_VIDEO) {
            // Only an MP4-family video (mp4, m4v, 3gp, 3gpp, 3g2, mov) gets a duration here. An
            // mkv, webm, avi, flv, wmv or ts video keeps a null duration, whereas the phone's
            // scanner reads the duration of those formats too.
            long ms = mp4DurationMs(file);
            if (ms >= 0) v.put("duration", ms);
            v.put("datetaken", file.lastModified());
        }
        if (type != MediaStoreProvider.TYPE_AUDIO) return v;

        v.put("artist", MediaStoreProvider.UNKNOWN);
        v.put("album", MediaStoreProvider.UNKNOWN);
        v.putNull("album_artist");
        v.putNull("composer");
        v.putNull("genre");
        v.putNull("track");
        v.putNull("year");
        v.putNull("duration");
        try {
            AudioFile af = AudioFileIO.read(file);
            v.put("duration", Math.round(af.getAudioHeader().getPreciseTrackLength() * 1000));
            Tag tag = af.getTag();
            if (tag != null) {
                putText(v, "title", tag, FieldKey.TITLE);
                putText(v, "artist", tag, FieldKey.ARTIST);
                putText(v, "album", tag, FieldKey.ALBUM);
                putText(v, "album_artist", tag, FieldKey.ALBUM_ARTIST);
                putText(v, "composer", tag, FieldKey.COMPOSER);
                v.put("genre", genreName(first(tag, FieldKey.GENRE)));
                v.put("track", leadingNumber(first(tag, FieldKey.TRACK)));
                Integer year = leadingNumber(first(tag, FieldKey.YEAR));
                v.put("year", year != null && year > 999 && year < 10000 ? year : null);
            }
        } catch (Exception e) {
            // Unreadable audio keeps the name-only row, as a phone's scanner does.
        }
        String path = file.getPath().toLowerCase(Locale.ROOT);
        int ringtone = path.contains("/ringtones/") ? 1 : 0;
        int notification = path.contains("/notifications/") ? 1 : 0;
        int alarm = path.contains("/alarms/") ? 1 : 0;
        int podcast = path.contains("/podcasts/") ? 1 : 0;
        v.put("is_ringtone", ringtone);
        v.put("is_notification", notification);
        v.put("is_alarm", alarm);
        v.put("is_podcast", podcast);
        v.put("is_music", ringtone + notification + alarm + podcast == 0 ? 1 : 0);
        return v;
    }

    private static String first(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key);
            return TextUtils.isEmpty(value) ? null : value.trim();
        } catch (Exception e) {
            return null;
        }
    }

    private static void putText(ContentValues v, String column, Tag tag, FieldKey key) {
        String value = first(tag, key);
        if (value != null) v.put(column, value);
    }

    private static Integer leadingNumber(String s) {
        if (s == null) return null;
        Matcher m = Pattern.compile("^\\s*(\\d+)").matcher(s);
        return m.find() ? Integer.valueOf(m.group(1)) : null;
    }

    /** ID3 genres may be written as "(13)", "13" or "(13)Pop"; the name is kept. */
    private static String genreName(String genre) {
        if (genre == null) return null;
        Matcher m = Pattern.compile("^\\((\\d+)\\)(.*)$").matcher(genre);
        String id = null;
        if (m.matches()) {
            if (!m.group(2).trim().isEmpty()) return m.group(2).trim();
            id = m.group(1);
        } else if (genre.matches("\\d+")) {
            id = genre;
        }
        if (id != null) {
            String name = GenreTypes.getInstanceOf().getValueForId(Integer.parseInt(id));
            if (name != null) return name;
        }
        return genre;
    }

    /** Duration in ms: jaudiotagger for audio, the movie header for MP4-family video; -1 if unknown. */
    public static long readDurationMs(File file) {
        if (mediaType(mimeType(file)) == MediaStoreProvider.TYPE_AUDIO) {
            try {
                return Math.round(AudioFileIO.read(file).getAudioHeader().getPreciseTrackLength() * 1000);
            } catch (Exception e) {
                // falls through to the movie header
            }
        }
        return mp4DurationMs(file);
    }

    /** The first picture in the file's tags, or null. */
    static byte[] readArtwork(File file) {
        try {
            Tag tag = AudioFileIO.read(file).getTag();
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            return art == null ? null : art.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }

    private static long mp4DurationMs(File file) {
        if (!MP4_FAMILY.contains(extension(file))) return -1;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long[] moov = findBox(raf, 0, raf.length(), "moov");
            long[] mvhd = moov == null ? null : findBox(raf, moov[0], moov[1], "mvhd");
            if (mvhd == null) return -1;
            raf.seek(mvhd[0]);
            int version = raf.readUnsignedByte();
            raf.skipBytes(3);
            long timescale;
            long duration;
            if (version == 1) {
                raf.skipBytes(16);
                timescale = raf.readInt() & 0xffffffffL;
                duration = raf.readLong();
            } else {
                raf.skipBytes(8);
                timescale = raf.readInt() & 0xffffffffL;
                duration = raf.readInt() & 0xffffffffL;
            }
            return timescale == 0 ? -1 : duration * 1000 / timescale;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Content start and end of the first box of this type between from and to, or null. */
    private static long[] findBox(RandomAccessFile raf, long from, long to, String type) throws IOException {
        long pos = from;
        byte[] name = new byte[4];
        while (pos + 8 <= to) {
            raf.seek(pos);
            long size = raf.readInt() & 0xffffffffL;
            raf.readFully(name);
            int header = 8;
            if (size == 1) {
                size = raf.readLong();
                header = 16;
            } else if (size == 0) {
                size = to - pos;
            }
            if (size < header) return null;
            if (type.equals(new String(name, "ISO-8859-1"))) return new long[]{pos + header, pos + size};
            pos += size;
        }
        return null;
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static String mimeType(File file) {
        return MIME.get(extension(file));
    }

    /** MediaStore media type of a mime type: 2 audio, 3 video, 1 image, 0 other. */
    static int mediaType(String mime) {
        if (mime == null) return 0;
        if (mime.startsWith("audio/")) return MediaStoreProvider.TYPE_AUDIO;
        if (mime.startsWith("video/")) return MediaStoreProvider.TYPE_VIDEO;
        if (mime.startsWith("image/")) return MediaStoreProvider.TYPE_IMAGE;
        return 0;
    }
}
