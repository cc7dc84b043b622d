/*
 * Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks.
 * Backed by SQLite: one "files" table for audio, video and image rows (shared ids, as on a
 * phone), with albums, artists, genres, playlists, their members, album art and the search
 * suggestions that the app reads. Selections given by callers reach SQLite as written, inside
 * WHERE (...), as on a phone. MediaScannerStandIn fills it.
 */
package com.lorvonor.musicplayer.mp3.hd.player.host;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    public static final String UNKNOWN = "<unknown>";
    static final int TYPE_IMAGE = 1;
    static final int TYPE_AUDIO = 2;
    static final int TYPE_VIDEO = 3;

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ALBUMS_ID = 4, ARTISTS = 5,
            ARTISTS_ID = 6, ARTIST_ALBUMS = 7, GENRES = 8, GENRES_ID = 9, GENRE_MEMBERS = 10,
            GENRE_MEMBERS_ID = 11, PLAYLISTS = 12, PLAYLISTS_ID = 13, PLAYLIST_MEMBERS = 14,
            PLAYLIST_MEMBERS_ID = 15, ALBUMART = 16, ALBUMART_ID = 17, SEARCH = 18, VIDEO = 19,
            VIDEO_ID = 20, IMAGES = 21, IMAGES_ID = 22, FILES = 23, FILES_ID = 24;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/albums/#", ALBUMS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists", ARTISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#", ARTISTS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#", GENRES_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/genres/#/members/#", GENRE_MEMBERS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#", PLAYLISTS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI(AUTHORITY, "*/audio/playlists/#/members/#", PLAYLIST_MEMBERS_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart", ALBUMART);
        MATCHER.addURI(AUTHORITY, "*/audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/search/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH);
        MATCHER.addURI(AUTHORITY, "*/audio/search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH);
        MATCHER.addURI(AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "*/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGES_ID);
        MATCHER.addURI(AUTHORITY, "*/file", FILES);
        MATCHER.addURI(AUTHORITY, "*/file/#", FILES_ID);
    }

    /** Columns of the files table; the audio, video and images views show them all. */
    private static final String[] FILE_COLUMNS = {
            "_data TEXT", "_display_name TEXT", "_size INTEGER", "mime_type TEXT", "media_type INTEGER",
            "title TEXT", "title_key TEXT", "artist TEXT", "artist_key TEXT", "artist_id INTEGER",
            "album TEXT", "album_key TEXT", "album_id INTEGER", "album_artist TEXT", "composer TEXT",
            "genre TEXT", "track INTEGER", "year INTEGER", "duration INTEGER", "bookmark INTEGER",
            "date_added INTEGER", "date_modified INTEGER", "datetaken INTEGER",
            "is_music INTEGER NOT NULL DEFAULT 0", "is_ringtone INTEGER NOT NULL DEFAULT 0",
            "is_notification INTEGER NOT NULL DEFAULT 0", "is_alarm INTEGER NOT NULL DEFAULT 0",
            "is_podcast INTEGER NOT NULL DEFAULT 0", "bucket_id INTEGER", "bucket_display_name TEXT",
            "width INTEGER", "height INTEGER"};

    private Helper helper;

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Every volume shares this one database because the matcher takes any first segment,
            // so rows inserted under "internal" also show under "external". On a phone the
            // internal and external volumes keep separate databases.
            super(context, "media_standin.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder cols = new StringBuilder();
            StringBuilder audioCols = new StringBuilder();
            for (String c : FILE_COLUMNS) {
                cols.append(", ").append(c);
                audioCols.append(", a.").append(c.substring(0, c.indexOf(' ')));
            }
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT" + cols + ")");
            db.execSQL("CREATE INDEX files_data ON files (_data)");
            db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
            db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
            db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
            db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER NOT NULL, genre_id INTEGER NOT NULL, UNIQUE (audio_id, genre_id))");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, _data TEXT, date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER NOT NULL, playlist_id INTEGER NOT NULL, play_order INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");

            db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type=" + TYPE_AUDIO);
            db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=" + TYPE_VIDEO);
            db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type=" + TYPE_IMAGE);
            db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, album_key, artist, artist_id,"
                    + " COUNT(*) AS numsongs, COUNT(*) AS number_of_songs, MIN(year) AS minyear, MAX(year) AS maxyear,"
                    + " MIN(year) AS first_year, MAX(year) AS last_year,"
                    + " (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
                    + " FROM audio WHERE is_music=1 GROUP BY album_id");
            db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist_id, artist, artist_key,"
                    + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                    + " FROM audio WHERE is_music=1 GROUP BY artist_id");
            db.execSQL("CREATE VIEW genre_members AS SELECT a.*, m.audio_id AS audio_id, m.genre_id AS genre_id"
                    + " FROM audio_genres_map m JOIN audio a ON a._id = m.audio_id");
            db.execSQL("CREATE VIEW playlist_members AS SELECT m._id AS _id, m.audio_id AS audio_id,"
                    + " m.playlist_id AS playlist_id, m.play_order AS play_order" + audioCols
                    + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");

            db.execSQL("CREATE TRIGGER files_cleanup AFTER DELETE ON files BEGIN"
                    + " DELETE FROM audio_playlists_map WHERE audio_id = old._id;"
                    + " DELETE FROM audio_genres_map WHERE audio_id = old._id; END");
            db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN"
                    + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
            db.execSQL("CREATE TRIGGER genres_cleanup AFTER DELETE ON audio_genres_map BEGIN"
                    + " DELETE FROM genres WHERE _id = old.genre_id AND NOT EXISTS"
                    + " (SELECT 1 FROM audio_genres_map WHERE genre_id = old.genre_id); END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /** A table or view, with the conditions that the URI itself adds (as ? parameters). */
    private static final class Target {
        final String table;
        final StringBuilder where = new StringBuilder();
        final ArrayList<String> args = new ArrayList<>();

        Target(String table) {
            this.table = table;
        }

        Target and(String clause, Object arg) {
            if (where.length() > 0) where.append(" AND ");
            where.append('(').append(clause).append(')');
            args.add(String.valueOf(arg));
            return this;
        }

        /** The caller's selection goes last, as written, inside its own parentheses. */
        String where(String selection) {
            StringBuilder w = new StringBuilder(where);
            if (!TextUtils.isEmpty(selection)) {
                if (w.length() > 0) w.append(" AND ");
                w.append('(').append(selection).append(')');
            }
            return w.length() == 0 ? null : w.toString();
        }

        String[] args(String[] selectionArgs) {
            ArrayList<String> all = new ArrayList<>(args);
            if (selectionArgs != null) all.addAll(Arrays.asList(selectionArgs));
            return all.toArray(new String[0]);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URL " + uri);
        return match;
    }

    private static String seg(Uri uri, int index) {
        return uri.getPathSegments().get(index);
    }

    private static int mediaType(int match) {
        switch (match) {
            case AUDIO: case AUDIO_ID: return TYPE_AUDIO;
            case VIDEO: case VIDEO_ID: return TYPE_VIDEO;
            case IMAGES: case IMAGES_ID: return TYPE_IMAGE;
            default: return 0;
        }
    }

    private static boolean isFileMatch(int match) {
        return mediaType(match) != 0 || match == FILES || match == FILES_ID;
    }

    private static Target target(int match, Uri uri, boolean write) {
        switch (match) {
            case AUDIO: case AUDIO_ID: case VIDEO: case VIDEO_ID: case IMAGES: case IMAGES_ID: {
                int type = mediaType(match);
                Target t = write ? new Target("files").and("media_type=?", type)
                        : new Target(type == TYPE_AUDIO ? "audio" : type == TYPE_VIDEO ? "video" : "images");
                return match == AUDIO_ID || match == VIDEO_ID || match == IMAGES_ID ? t.and("_id=?", seg(uri, 3)) : t;
            }
            case FILES: return new Target("files");
            case FILES_ID: return new Target("files").and("_id=?", seg(uri, 2));
            case ALBUMS: return new Target("album_info");
            case ALBUMS_ID: return new Target("album_info").and("_id=?", seg(uri, 3));
            case ARTISTS: return new Target("artist_info");
            case ARTISTS_ID: return new Target("artist_info").and("_id=?", seg(uri, 3));
            case ARTIST_ALBUMS:
                return new Target("album_info").and("_id IN (SELECT album_id FROM audio WHERE artist_id=?)", seg(uri, 3));
            case GENRES: return new Target("genres");
            case GENRES_ID: return new Target("genres").and("_id=?", seg(uri, 3));
            case GENRE_MEMBERS: case GENRE_MEMBERS_ID: {
                Target t = new Target(write ? "audio_genres_map" : "genre_members").and("genre_id=?", seg(uri, 3));
                return match == GENRE_MEMBERS_ID ? t.and("audio_id=?", seg(uri, 5)) : t;
            }
            case PLAYLISTS: return new Target("playlists");
            case PLAYLISTS_ID: return new Target("playlists").and("_id=?", seg(uri, 3));
            case PLAYLIST_MEMBERS: case PLAYLIST_MEMBERS_ID: {
                Target t = new Target(write ? "audio_playlists_map" : "playlist_members").and("playlist_id=?", seg(uri, 3));
                return match == PLAYLIST_MEMBERS_ID ? t.and("_id=?", seg(uri, 5)) : t;
            }
            case ALBUMART: return new Target("album_art");
            case ALBUMART_ID: return new Target("album_art").and("album_id=?", seg(uri, 3));
            default: throw new UnsupportedOperationException("Not supported: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c;
        if (match == SEARCH) {
            String filter = uri.getPathSegments().size() > 4 ? uri.getLastPathSegment()
                    : selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
            c = search(db, seg(uri, 0), filter, uri.getQueryParameter("limit"));
        } else {
            Target t = target(match, uri, false);
            StringBuilder sql = new StringBuilder("SELECT ")
                    .append(projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection))
                    .append(" FROM ").append(t.table);
            String where = t.where(selection);
            if (where != null) sql.append(" WHERE ").append(where);
            if (!TextUtils.isEmpty(sortOrder)) sql.append(" ORDER BY ").append(sortOrder);
            String[] args = t.args(selectionArgs);
            String limit = uri.getQueryParameter("limit");
            if (limit != null) {
                sql.append(" LIMIT ?");
                args = Arrays.copyOf(args, args.length + 1);
                args[args.length - 1] = limit;
            }
            c = db.rawQuery(sql.toString(), args);
        }
        c.setNotificationUri(getContext().getContentResolver(), volumeUri(uri));
        return c;
    }

    /**
     * The search-suggest query, answered as a phone's media provider does: matching artists,
     * then albums, then songs, each word of the filter matching somewhere in the row.
     */
    private Cursor search(SQLiteDatabase db, String volume, String filter, String limit) {
        String[] words = filter == null ? new String[0] : filter.trim().split("\\s+");
        ArrayList<String> args = new ArrayList<>();
        String base = "content://" + AUTHORITY + "/" + volume + "/audio/";
        String artistMatch = wordsMatch(words, "artist", args);
        String albumMatch = wordsMatch(words, "album || ' ' || artist", args);
        String songMatch = wordsMatch(words, "title || ' ' || artist || ' ' || album", args);
        String sql = "SELECT _id, mime_type, artist, album, title,"
                + " text1 AS " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ", text2 AS " + SearchManager.SUGGEST_COLUMN_TEXT_2 + ","
                + " text1 AS " + SearchManager.SUGGEST_COLUMN_QUERY + ", data1, data2,"
                + " ? || kind || _id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA + ", grouporder FROM ("
                + "SELECT _id, 'artist' AS mime_type, artist, NULL AS album, NULL AS title, artist AS text1, NULL AS text2,"
                + " number_of_albums AS data1, number_of_tracks AS data2, 'artists/' AS kind, 1 AS grouporder, artist_key AS sortkey"
                + " FROM artist_info WHERE " + artistMatch
                + " UNION ALL SELECT _id, 'album', artist, album, NULL, album, artist, NULL, NULL, 'albums/', 2, album_key"
                + " FROM album_info WHERE " + albumMatch
                + " UNION ALL SELECT _id, mime_type, artist, album, title, title, artist || ' - ' || album, NULL, NULL, 'media/', 3, title_key"
                + " FROM audio WHERE is_music=1 AND " + songMatch
                + ") ORDER BY grouporder, sortkey";
        args.add(0, base);
        if (limit != null) {
            sql += " LIMIT ?";
            args.add(limit);
        }
        if (words.length == 0 || words[0].isEmpty()) {
            sql = "SELECT * FROM (" + sql + ") WHERE 0";
        }
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    private static String wordsMatch(String[] words, String expr, List<String> args) {
        StringBuilder sb = new StringBuilder("1");
        for (String w : words) {
            if (w.isEmpty()) continue;
            sb.append(" AND (").append(expr).append(") LIKE ? ESCAPE '\\'");
            args.add("%" + w.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        return sb.toString();
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        if (match == AUDIO_ID || match == VIDEO_ID || match == IMAGES_ID || match == FILES_ID) {
            Cursor c = query(uri, new String[]{"mime_type"}, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        // Directory URIs, album art and every other match give null here. The phone's provider
        // answers directory URIs with their content types (for audio/media,
        // Audio.Media.CONTENT_TYPE) and album art with image/jpeg.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = insertRow(helper.getWritableDatabase(), uri, values);
        notifyChange(uri);
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues v : values) insertRow(db, uri, v);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return values.length;
    }

    private Uri insertRow(SQLiteDatabase db, Uri uri, ContentValues values) {
        int match = match(uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long now = System.currentTimeMillis() / 1000;
        switch (match) {
            case AUDIO: case VIDEO: case IMAGES: case FILES: {
                if (match != FILES) v.put("media_type", mediaType(match));
                boolean hasGenre = v.containsKey("genre");
                fillFileValues(db, v, true);
                long id = db.insertOrThrow("files", null, v);
                if (hasGenre) setGenre(db, id, v.getAsString("genre"));
                return ContentUris.withAppendedId(uri, id);
            }
            case PLAYLISTS: {
                if (!v.containsKey("date_added")) v.put("date_added", now);
                if (!v.containsKey("date_modified")) v.put("date_modified", now);
                return ContentUris.withAppendedId(uri, db.insertOrThrow("playlists", null, v));
            }
            case PLAYLIST_MEMBERS: {
                String playlistId = seg(uri, 3);
                v.put("playlist_id", Long.parseLong(playlistId));
                if (!v.containsKey("play_order")) {
                    v.put("play_order", longQuery(db, "SELECT IFNULL(MAX(play_order), 0) + 1 FROM audio_playlists_map WHERE playlist_id=?", playlistId));
                }
                return ContentUris.withAppendedId(uri, db.insertOrThrow("audio_playlists_map", null, v));
            }
            case GENRES:
                return ContentUris.withAppendedId(uri, genreId(db, v.getAsString("name")));
            case GENRE_MEMBERS: {
                v.put("genre_id", Long.parseLong(seg(uri, 3)));
                db.insertWithOnConflict("audio_genres_map", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                return ContentUris.withAppendedId(uri, v.getAsLong("audio_id"));
            }
            case ALBUMART: {
                db.insertWithOnConflict("album_art", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                return ContentUris.withAppendedId(uri, v.getAsLong("album_id"));
            }
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        if (match == PLAYLIST_MEMBERS_ID && "true".equals(uri.getQueryParameter("move"))) {
            count = moveItem(db, seg(uri, 3), Integer.parseInt(seg(uri, 5)), values.getAsInteger("play_order"));
        } else if (match == ALBUMS || match == ALBUMS_ID || match == ARTISTS || match == ARTISTS_ID
                || match == ARTIST_ALBUMS || match == SEARCH) {
            throw new UnsupportedOperationException("Invalid URI " + uri);
        } else {
            Target t = target(match, uri, true);
            ContentValues v = new ContentValues(values);
            if (match == PLAYLISTS || match == PLAYLISTS_ID) {
                v.put("date_modified", System.currentTimeMillis() / 1000);
            }
            String where = t.where(selection);
            String[] args = t.args(selectionArgs);
            if (isFileMatch(match)) {
                boolean hasGenre = v.containsKey("genre");
                fillFileValues(db, v, false);
                long[] ids = hasGenre ? ids(db, where, args) : null;
                count = db.update("files", v, where, args);
                if (hasGenre) for (long id : ids) setGenre(db, id, v.getAsString("genre"));
            } else {
                count = db.update(t.table, v, where, args);
            }
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    /**
     * MediaStore.Audio.Playlists.Members.moveItem: the member at list position {@code from}
     * (0-based, by play_order) goes to position {@code to}; play_order becomes 1..n.
     */
    private static int moveItem(SQLiteDatabase db, String playlistId, int from, int to) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = db.rawQuery("SELECT _id FROM audio_playlists_map WHERE playlist_id=? ORDER BY play_order, _id", new String[]{playlistId});
        while (c.moveToNext()) ids.add(c.getLong(0));
        c.close();
        if (from < 0 || to < 0 || from >= ids.size() || to >= ids.size()) return 0;
        ids.add(to, ids.remove(from));
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.size(); i++) {
                ContentValues v = new ContentValues(1);
                v.put("play_order", i + 1);
                db.update("audio_playlists_map", v, "_id=?", new String[]{String.valueOf(ids.get(i))});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match == SEARCH || match == ALBUMS || match == ALBUMS_ID || match == ARTISTS || match == ARTISTS_ID
                || match == ARTIST_ALBUMS) {
            throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        Target t = target(match, uri, true);
        String where = t.where(selection);
        String[] args = t.args(selectionArgs);
        // As on a phone, deleting a media row deletes its file; deleting album art deletes
        // only the copies this provider made.
        ArrayList<String> paths = new ArrayList<>();
        if (isFileMatch(match) || match == ALBUMART || match == ALBUMART_ID) {
            Cursor c = db.query(t.table, new String[]{"_data"}, where, args, null, null, null);
            while (c.moveToNext()) if (c.getString(0) != null) paths.add(c.getString(0));
            c.close();
        }
        int count = db.delete(t.table, where, args);
        File thumbs = thumbsDir();
        for (String p : paths) {
            File f = new File(p);
            if (isFileMatch(match) ? f.isFile() : thumbs.equals(f.getParentFile())) f.delete();
        }
        if (count > 0) notifyChange(uri);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        File file;
        if (match == ALBUMART_ID) {
            file = albumArt(Long.parseLong(seg(uri, 3)));
            mode = "r";
        } else if (match == AUDIO_ID || match == VIDEO_ID || match == IMAGES_ID || match == FILES_ID) {
            Cursor c = query(uri, new String[]{"_data"}, null, null, null);
            file = c.moveToFirst() && c.getString(0) != null ? new File(c.getString(0)) : null;
            c.close();
        } else {
            throw new FileNotFoundException("No files supported by provider at " + uri);
        }
        if (file == null || !file.exists()) throw new FileNotFoundException("No entry for " + uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The album's art: the file recorded in album_art, else the picture in the tags of one of
     * the album's songs, copied out once (as a phone caches it). Null when there is none.
     */
    private synchronized File albumArt(long albumId) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String id = String.valueOf(albumId);
        Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id=?", new String[]{id});
        String recorded = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (recorded != null && new File(recorded).exists()) return new File(recorded);
        c = db.rawQuery("SELECT _data FROM audio WHERE album_id=? ORDER BY track, _id", new String[]{id});
        try {
            while (c.moveToNext()) {
                byte[] art = c.getString(0) == null ? null : MediaScannerStandIn.readArtwork(new File(c.getString(0)));
                if (art == null) continue;
                File dir = thumbsDir();
                dir.mkdirs();
                File out = new File(dir, albumId + ".jpg");
                FileOutputStream os = new FileOutputStream(out);
                try {
                    os.write(art);
                } finally {
                    os.close();
                }
                ContentValues v = new ContentValues(2);
                v.put("album_id", albumId);
                v.put("_data", out.getPath());
                db.insertWithOnConflict("album_art", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                return out;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return null;
    }

    private File thumbsDir() {
        return new File(getContext().getCacheDir(), "albumthumbs");
    }

    /**
     * Fills what a phone derives for a media row: names from the path, keys, album and artist
     * ids from their names, and on insert the defaults.
     */
    private static void fillFileValues(SQLiteDatabase db, ContentValues v, boolean insert) {
        String data = v.getAsString("_data");
        if (data != null) {
            File f = new File(data);
            if (!v.containsKey("_display_name")) v.put("_display_name", f.getName());
            File parent = f.getParentFile();
            if (parent != null) {
                v.put("bucket_id", parent.getPath().toLowerCase(Locale.ROOT).hashCode());
                v.put("bucket_display_name", parent.getName());
            }
            if (insert) {
                if (!v.containsKey("_size") && f.exists()) v.put("_size", f.length());
                if (!v.containsKey("date_modified") && f.exists()) v.put("date_modified", f.lastModified() / 1000);
                if (!v.containsKey("mime_type")) v.put("mime_type", MediaScannerStandIn.mimeType(f));
            }
        }
        if (insert) {
            if (!v.containsKey("media_type")) v.put("media_type", MediaScannerStandIn.mediaType(v.getAsString("mime_type")));
            if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
            String name = v.getAsString("_display_name");
            if (!v.containsKey("title") && name != null) {
                v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            }
            Integer type = v.getAsInteger("media_type");
            if (type != null && type == TYPE_AUDIO) {
                if (!v.containsKey("artist")) v.put("artist", UNKNOWN);
                if (!v.containsKey("album")) v.put("album", UNKNOWN);
                if (!v.containsKey("is_music")) v.put("is_music", 1);
            }
            if (type != null && type == TYPE_VIDEO && !v.containsKey("datetaken") && v.containsKey("date_modified")) {
                v.put("datetaken", v.getAsLong("date_modified") * 1000);
            }
        }
        if (v.containsKey("title")) v.put("title_key", keyFor(v.getAsString("title")));
        if (v.containsKey("artist")) {
            String artist = TextUtils.isEmpty(v.getAsString("artist")) ? UNKNOWN : v.getAsString("artist");
            v.put("artist", artist);
            v.put("artist_key", keyFor(artist));
            v.put("artist_id", nameId(db, "artist_ids", "artist", artist));
        }
        if (v.containsKey("album")) {
            String album = TextUtils.isEmpty(v.getAsString("album")) ? UNKNOWN : v.getAsString("album");
            v.put("album", album);
            v.put("album_key", keyFor(album));
            // The album id comes from the album name alone, so two albums with the same title by
            // different artists share one id and one album_info row. On a phone they get separate
            // album ids.
            v.put("album_id", nameId(db, "album_ids", "album", album));
        }
    }

    /** Sort key of a name: lower case without a leading article; "<unknown>" sorts first. */
    private static String keyFor(String name) {
        // MediaStore.Audio.keyFor also strips punctuation and turns the rest into a collation key.
        // This gives plain lower-case text after dropping one leading article, so keys from here
        // compare as ordinary strings and differ from a phone's keys.
        if (name == null) return null;
        if (UNKNOWN.equals(name)) return "\001";
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (String article : new String[]{"the ", "an ", "a "}) {
            if (key.startsWith(article)) {
                key = key.substring(article.length()).trim();
                break;
            }
        }
        return key;
    }

    private static synchronized long nameId(SQLiteDatabase db, String table, String column, String name) {
        ContentValues v = new ContentValues(1);
        v.put(column, name);
        db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return longQuery(db, "SELECT _id FROM " + table + " WHERE " + column + "=?", name);
    }

    private static long genreId(SQLiteDatabase db, String name) {
        ContentValues v = new ContentValues(1);
        v.put("name", name);
        db.insertWithOnConflict("genres", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        return longQuery(db, "SELECT _id FROM genres WHERE name=?", name);
    }

    /** The row's genre, as on a phone: one genre per song, from its genre column. */
    private static void setGenre(SQLiteDatabase db, long audioId, String genre) {
        String id = String.valueOf(audioId);
        if (!TextUtils.isEmpty(genre)) {
            long genreId = genreId(db, genre);
            db.delete("audio_genres_map", "audio_id=? AND genre_id<>?", new String[]{id, String.valueOf(genreId)});
            ContentValues v = new ContentValues(2);
            v.put("audio_id", audioId);
            v.put("genre_id", genreId);
            db.insertWithOnConflict("audio_genres_map", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        } else {
            db.delete("audio_genres_map", "audio_id=?", new String[]{id});
        }
    }

    private static long[] ids(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query("files", new String[]{"_id"}, where, args, null, null, null);
        long[] ids = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) ids[i] = c.getLong(0);
        c.close();
        return ids;
    }

    private static long longQuery(SQLiteDatabase db, String sql, String arg) {
        Cursor c = db.rawQuery(sql, new String[]{arg});
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    private static Uri volumeUri(Uri uri) {
        return Uri.parse("content://" + AUTHORITY + "/" + seg(uri, 0));
    }

    /** Cursors from query() watch their whole volume, so they hear of every write. */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
