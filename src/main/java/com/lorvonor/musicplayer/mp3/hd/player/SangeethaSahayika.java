/*
 * Static helpers that connect the screens to the playback service and the MediaStore. The binding
 * methods set the shared sService field when the service connects and clear it when it disconnects
 * or the last binding ends. The playback and queue calls do nothing while sService is null. Query
 * helpers build selections that hide excluded folders and sort by orders saved in the default
 * preferences, and they return id arrays that feed playAll, the queue and the playlist helpers.
 * The dialogs for songs and videos route to those same actions, and they post EventBus strings so
 * that lists reload after deletions, exclusions and playlist edits.
 */
package com.lorvonor.musicplayer.mp3.hd.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.extras.PairValsForAudioUnderDir;
import com.lorvonor.musicplayer.mp3.hd.player.extras.RecorderDialog;
import com.lorvonor.musicplayer.mp3.hd.player.extras.playlistobj;
import com.lorvonor.musicplayer.mp3.hd.player.start.Act_vandi;
import com.lorvonor.musicplayer.mp3.hd.player.start.Activity_cutter;
import com.lorvonor.musicplayer.mp3.hd.player.start.Frag_moreartistalbum;
import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;
import com.lorvonor.musicplayer.mp3.hd.player.start.MediaPlaybackService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers shared by the screens: the binding to the playback service, playback and queue
 * calls, MediaStore queries, folder handling, and the dialogs that act on songs and videos.
 * <p>
 * Song cursors carry, by position, 0 _id, 1 title, 2 artist, 3 album_id and 4 duration in ms,
 * which is how adapter_details_recyclerview binds them.
 */
public class SangeethaSahayika {

    /**
     * Constants holder that screens implement. No constant of it is used.
     */
    public interface Defs {
    }

    /**
     * Told when an action started from a selection has been handed on, so the caller can leave
     * its selection mode.
     */
    public interface eventListener {
        /**
         * actionModePressed calls this after handing on the action, even when the action was
         * skipped for a null context or empty ids. For a delete it is called before the user
         * answers the confirmation dialog.
         */
        void onComplete();
    }

    /**
     * Returned by bindToService and given back to unbindFromService.
     */
    public static class ServiceToken {
        /**
         * Holds the context that made the binding, which is the parent when the activity is
         * embedded in another. unbindService has to go through the same context that bindService
         * used.
         */
        final Context mContext;

        /**
         * equals and hashCode are not overridden, so each token is a key by identity. Two binds
         * from one activity give two tokens and two map entries.
         */
        ServiceToken(Context context) {
            mContext = context;
        }
    }

    /**
     * The bound service, or null while no caller holds a connection to it.
     */
    public static IMediaPlaybackService sService = null;

    /**
     * One entry a live binding. Keyed by token, so one activity may bind more than once.
     */
    private static final HashMap<ServiceToken, ServiceBinder> sConnectionMap = new HashMap<>();

    /**
     * 100, 101 and 102 are the artist, album and genre kinds the screens pass around.
     */
    private static final int TYPE_ARTIST = 100;
    /**
     * The value passed in by the screens must equal one of these constants. Any other value makes
     * the type-switching methods return null or do nothing.
     */
    private static final int TYPE_ALBUM = 101;
    private static final int TYPE_GENRE = 102;
    /**
     * songThirayukaIntentil appends the lyrics word only for this value. Any other value, such as
     * 103, searches for the song alone.
     */
    private static final int SEARCH_LYRICS = 104;

    /**
     * Tracks shorter than this are the "mini tracks" of the library.
     */
    private static final long MINI_TRACK_MAX_MS = 60000L;

    /**
     * "Recently added" covers the songs added in the last two weeks.
     */
    private static final long RECENT_SECONDS = 14L * 24L * 60L * 60L;

    /**
     * SHA-256 digests (hex) of the signing certificates a genuine build is signed with. No key
     * has been made for this build, so none is listed and no installation passes the check.
     */
    private static final String[] GENUINE_SIGNATURES = new String[0];

    /**
     * The order here fixes the cursor positions that adapters read by index. Reordering or
     * inserting a column shifts every later position and breaks that binding.
     */
    private static final String[] SONG_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION};

    // ------------------------------------------------------------------------------------------
    // Binding
    // ------------------------------------------------------------------------------------------

    /**
     * Starts the playback service, so it outlives the binding, and binds to it. The static
     * sService is set once connected. Both connection calls are passed on to callback. Returns
     * null when the service cannot be bound.
     */
    public static ServiceToken bindToService(Activity context, ServiceConnection callback) {
        // A null context gives the same null result as a failed bind, so callers cannot tell the
        // two apart.
        if (context == null) {
            return null;
        }
        // getParent is non-null only for an activity embedded in another, such as a tab child.
        // Binding through the parent ties the binding's lifetime to that outer activity.
        Activity realActivity = context.getParent();
        if (realActivity == null) {
            realActivity = context;
        }
        try {
            // Starting the service as well as binding keeps it running after every binding has
            // been undone, for example while music plays in the background.
            realActivity.startService(new Intent(realActivity, MediaPlaybackService.class));
        } catch (Exception e) {
            // Background start limits: the bind below still creates the service.
            e.printStackTrace();
        }
        // The wrapper sets sService before it passes the event on, so the caller's
        // onServiceConnected can already use the static playback helpers.
        ServiceBinder binder = new ServiceBinder(callback);
        try {
            // BIND_AUTO_CREATE creates the service when it is not running. A false result means
            // the system could not bind, and then nothing is stored and null is returned.
            if (realActivity.bindService(new Intent(realActivity, MediaPlaybackService.class), binder, Context.BIND_AUTO_CREATE)) {
                ServiceToken token = new ServiceToken(realActivity);
                // The map is locked here and in unbindFromService, so that a put and a remove from
                // different threads do not interleave.
                synchronized (sConnectionMap) {
                    sConnectionMap.put(token, binder);
                }
                return token;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ends the binding of this token. A null token, or one already unbound, does nothing. When
     * the last binding ends, sService is dropped.
     */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ServiceBinder binder;
        boolean noneLeft;
        // The emptiness test runs inside the same lock as the remove, so noneLeft reflects the map
        // right after this token left it.
        synchronized (sConnectionMap) {
            binder = sConnectionMap.remove(token);
            noneLeft = sConnectionMap.isEmpty();
        }
        // A second unbind with the same token finds no binder and returns early, so unbindService
        // is not called twice for one connection.
        if (binder == null) {
            return;
        }
        try {
            // A failing unbind is only logged. sService is still cleared below when this was the
            // last binding.
            token.mContext.unbindService(binder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // sService stays set while other tokens are still bound, because their screens keep
        // calling through it.
        if (noneLeft) {
            sService = null;
        }
    }

    /**
     * Passes both connection events on to the caller's callback and keeps the static sService in
     * step with the connection state.
     */
    private static final class ServiceBinder implements ServiceConnection {
        private final ServiceConnection mCallback;

        ServiceBinder(ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface turns the raw binder into the AIDL interface, as a proxy for a remote
            // process or the object itself in the same process.
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (mCallback != null) {
                mCallback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The callback runs before sService is cleared, so while it runs the field still
            // points at the lost service. Calls made through it then may fail and are caught by
            // the helpers.
            if (mCallback != null) {
                mCallback.onServiceDisconnected(className);
            }
            sService = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Playback and queue
    // ------------------------------------------------------------------------------------------

    public static boolean isPlaying() {
        // Gives false both when no service is bound and when the remote call throws.
        if (sService != null) {
            try {
                return sService.isPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void pause() {
        if (sService != null) {
            try {
                sService.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every entry of the queue.
     */
    public static void clearQueue() {
        if (sService != null) {
            try {
                // The range starts at index 0 and ends at Integer.MAX_VALUE, a last index beyond
                // any queue length, so it reaches the end of the queue.
                sService.removeTracks(0, Integer.MAX_VALUE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays list from position. When that very song is already playing from the same queue,
     * only playback is resumed. A null or empty list does nothing; a position outside the list
     * starts at the first song.
     */
    public static void playAll(Context context, long[] list, int position) {
        // sService is checked here as well as list, so before the service connects a play request
        // is dropped silently.
        if (list == null || list.length == 0 || sService == null) {
            return;
        }
        // A list of 3 with position 5, or with position -1, starts at index 0.
        if (position < 0 || position >= list.length) {
            position = 0;
        }
        try {
            long currentId = sService.getAudioId();
            int currentPos = sService.getQueuePosition();
            // With queue [7,8,9] playing song 8 at index 1, playAll([7,8,9], 1) only resumes,
            // which keeps the current playback position. Arrays.equals compares the two arrays
            // element by element, and a null queue is not equal to the list.
            if (currentPos == position && currentId == list[position]) {
                long[] queue = sService.getQueue();
                if (Arrays.equals(list, queue)) {
                    sService.play();
                    return;
                }
            }
            // open replaces the queue and its position before play starts, so a different list or
            // start index restarts playback from the beginning of that song.
            sService.open(list, position);
            sService.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the songs of the cursor from position. Rows that carry audio_id (playlist members)
     * are played by it, otherwise by _id.
     */
    public static void playAll(Context context, Cursor cursor, int position) {
        // A null, closed or empty cursor yields null ids, and the array overload then returns
        // without playing.
        playAll(context, getSongsIdsFromCursor(context, cursor), position);
    }

    /**
     * Adds list to the queue: action 2 right after the current song, 3 at the end.
     */
    public static void addToCurrentPlaylist(Context context, long[] list, int action) {
        if (list == null || list.length == 0 || sService == null) {
            return;
        }
        try {
            // The action number is passed to the service's enqueue as it is. This method does not
            // check it, so a value other than 2 or 3 reaches the service unchanged.
            sService.enqueue(list, action);
            if (context != null) {
                // Any action other than 2 uses the "added to queue" text. For 3 songs with action
                // 2, the play-next plural is chosen with quantity 3, and that same 3 fills its
                // placeholder.
                int res = action == 2 ? R.plurals.sahayika_play_next : R.plurals.sahayika_added_to_queue;
                Toast.makeText(context, context.getResources().getQuantityString(res, list.length, list.length), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays this one song at once. With showPlayer the player screen is opened as well.
     */
    public static void playUsingOpenWith(Context context, long id, boolean showPlayer) {
        // Negative ids are refused before the service is touched.
        if (sService == null || id < 0) {
            return;
        }
        try {
            sService.open(new long[]{id}, 0);
            sService.play();
        } catch (Exception e) {
            e.printStackTrace();
            // Returning here keeps the player screen closed when opening or playing the song
            // failed.
            return;
        }
        if (showPlayer && context != null) {
            Intent intent = new Intent(context, Act_vandi.class);
            startActivityFrom(context, intent);
        }
    }

    /**
     * Fills the now-playing bar (R.id.nowplaying) of the activity: R.id.trackname,
     * R.id.artistname and the album art R.id.album inside it, and the play/pause button
     * R.id.menu_playpause, which toggles playback.
     */
    public static void updateNowPlaying(Activity activity) {
        if (activity == null) {
            return;
        }
        View nowPlayingView = activity.findViewById(R.id.nowplaying);
        if (nowPlayingView == null) {
            return;
        }
        String title = null;
        String artist = null;
        long albumId = -1;
        boolean playing = false;
        // A local copy keeps the field from turning null between the calls below, for example when
        // the service disconnects meanwhile.
        IMediaPlaybackService service = sService;
        if (service != null) {
            try {
                // An audio id of -1 means nothing is loaded. Title stays null, which selects the
                // empty-queue text and a blank subtitle below.
                if (service.getAudioId() != -1) {
                    title = service.getTrackName();
                    artist = service.getArtistName();
                    albumId = service.getAlbumId();
                    playing = service.isPlaying();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        TextView titleView = nowPlayingView.findViewById(R.id.trackname);
        TextView subtitleView = nowPlayingView.findViewById(R.id.artistname);
        ImageView artView = nowPlayingView.findViewById(R.id.album);
        if (titleView != null) {
            titleView.setText(title != null ? title : activity.getString(R.string.emptyqu));
        }
        if (subtitleView != null) {
            if (title == null) {
                subtitleView.setText("");
            } else {
                // The store's unknown-artist marker and a null artist both show the localized
                // "unknown" text.
                subtitleView.setText(artist == null || MediaStore.UNKNOWN_STRING.equals(artist) ? activity.getString(R.string.unknown) : artist);
            }
        }
        if (artView != null) {
            try {
                if (albumId != -1) {
                    // Album art is loaded by URI from the MediaStore album-art path with the album
                    // id appended. ImageLoader loads it into the view asynchronously.
                    ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + albumId, artView);
                } else {
                    artView.setImageDrawable(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The play/pause button is looked up in the whole activity, not inside the now-playing
        // bar, so it may sit outside R.id.nowplaying.
        ImageView playPause = activity.findViewById(R.id.menu_playpause);
        if (playPause != null) {
            // The icon reflects the state read above and is set again on each call of this method.
            playPause.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            try {
                playPause.setColorFilter(MyApplication.getSecondaryColor());
            } catch (Exception e) {
                e.printStackTrace();
            }
            playPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads sService when it is clicked, not when it was set, so it
                    // acts on whatever service is bound at that moment.
                    IMediaPlaybackService s = sService;
                    if (s != null) {
                        try {
                            if (s.isPlaying()) {
                                s.pause();
                            } else {
                                s.play();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Every song of the library in the song sort order, or null when there are none.
     */
    public static long[] getAllSongs(Context context) {
        ArrayList<String> args = new ArrayList<>();
        String selection = withExcludedDirs(context, null, args);
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                selection, toArgs(args), getSongSortOrder(context));
        // Only _id is projected, so column 0 is the song id.
        return readIdsAndClose(c, 0);
    }

    // ------------------------------------------------------------------------------------------
    // Cursors
    // ------------------------------------------------------------------------------------------

    /**
     * ContentResolver query that gives null instead of throwing.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Callers get null for a null context or uri, a missing resolver, or any exception such as
        // a missing storage permission. A cursor that is returned must be closed by the caller.
        if (context == null || uri == null) {
            return null;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All songs outside the excluded folders, in the song sort order.
     */
    public static Cursor getAllSongCursor(Context context) {
        ArrayList<String> args = new ArrayList<>();
        String selection = withExcludedDirs(context, null, args);
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS, selection, toArgs(args), getSongSortOrder(context));
    }

    /**
     * Songs shorter than a minute, outside the excluded folders, in the song sort order.
     */
    public static Cursor getAllMiniSongCursor(Context context) {
        ArrayList<String> args = new ArrayList<>();
        // The duration argument is added before withExcludedDirs appends its folder patterns,
        // which matches the order of the placeholders: the "duration < ?" comes first, then each
        // "NOT GLOB ?".
        args.add(String.valueOf(MINI_TRACK_MAX_MS));
        String selection = withExcludedDirs(context, MediaStore.Audio.Media.DURATION + " < ?", args);
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS, selection, toArgs(args), getSongSortOrder(context));
    }

    /**
     * Songs added in the last two weeks, newest first.
     */
    public static Cursor getRecentSongCursor(Context context) {
        ArrayList<String> args = new ArrayList<>();
        // DATE_ADDED is stored in seconds, so the millisecond clock is divided by 1000. At
        // 1,700,000,000 s the cut-off is 1,700,000,000 − 1,209,600 = 1,698,790,400.
        args.add(String.valueOf(System.currentTimeMillis() / 1000L - RECENT_SECONDS));
        String selection = withExcludedDirs(context, MediaStore.Audio.Media.DATE_ADDED + " > ?", args);
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS, selection, toArgs(args),
                MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    /**
     * 100: artists (_id, artist, number_of_albums, number_of_tracks), in the artist sort order.
     * 101: albums (_id, album, artist, numsongs), in the album sort order.
     * 102: genres (_id, name), by name.
     */
    public static Cursor getCursorArtistAlbumGenre(Context context, int type) {
        // These tables are not filtered by the excluded folders. An unknown type returns null.
        switch (type) {
            case TYPE_ARTIST:
                return query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Artists._ID,
                        MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS}, null, null, getArtistSortOrder(context));
            case TYPE_ALBUM:
                return query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS}, null, null, getAlbumSortOrder(context));
            case TYPE_GENRE:
                return query(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Genres._ID,
                        MediaStore.Audio.Genres.NAME}, null, null, MediaStore.Audio.Genres.NAME);
            default:
                return null;
        }
    }

    /**
     * The songs of an artist (100), in the song sort order, or of an album (101), by track.
     * Returns null when there are none.
     */
    public static Cursor getSongCursorForArtistAlbum(Context context, String name, int type) {
        if (name == null || (type != TYPE_ARTIST && type != TYPE_ALBUM)) {
            return null;
        }
        // Matching is by name, so an album name shared by several albums returns all their rows
        // together.
        String column = type == TYPE_ARTIST ? MediaStore.Audio.Media.ARTIST : MediaStore.Audio.Media.ALBUM;
        String sortOrder = type == TYPE_ARTIST ? getSongSortOrder(context) : MediaStore.Audio.Media.TRACK;
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS, column + " = ?", new String[]{name}, sortOrder);
        // An empty cursor is closed and turned into null here, so callers only need to test for
        // null.
        if (c != null && c.getCount() == 0) {
            c.close();
            return null;
        }
        return c;
    }

    /**
     * The members of a genre, in the song sort order. Position 5 is audio_id.
     */
    public static Cursor getSongCursorForGenreId(Context context, long genreId) {
        // The excluded folders are not applied here. The audio_id column lets
        // getSongsIdsFromCursor read song ids rather than member row ids.
        return query(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId), new String[]{
                MediaStore.Audio.Genres.Members._ID,
                MediaStore.Audio.Genres.Members.TITLE,
                MediaStore.Audio.Genres.Members.ARTIST,
                MediaStore.Audio.Genres.Members.ALBUM_ID,
                MediaStore.Audio.Genres.Members.DURATION,
                MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, getSongSortOrder(context));
    }

    /**
     * The songs with these ids, each once, in the song sort order. Position 5 is the file path,
     * shown as the subtitle so that the copies can be told apart.
     */
    public static Cursor getSongCursorByIdsForDuplicate(Context context, Long[] ids) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        // The set drops repeated ids and skips nulls. The order of the result comes from the sort
        // order, not from the input.
        LinkedHashSet<String> distinct = new LinkedHashSet<>();
        for (Long id : ids) {
            if (id != null) {
                distinct.add(String.valueOf(id));
            }
        }
        if (distinct.isEmpty()) {
            return null;
        }
        // For ids {5, 5, 9}, args are ["5", "9"] and the selection is "_id IN (?,?)".
        String[] args = distinct.toArray(new String[distinct.size()]);
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media._ID + " IN (" + placeholders(args.length) + ")", args, getSongSortOrder(context));
    }

    /**
     * The row of one song: _id, title, artist, album, album_id, duration and _data.
     */
    public static Cursor getSongDetailsCursorFromId(Context context, long id) {
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)}, null);
    }

    // ------------------------------------------------------------------------------------------
    // Id lists
    // ------------------------------------------------------------------------------------------

    /**
     * The audio ids of every row, taken from audio_id where the cursor has it and from _id
     * otherwise. The cursor's position is kept. Null when there are none.
     */
    public static long[] getSongsIdsFromCursor(Context context, Cursor cursor) {
        // Playlist or genre member cursors give song ids through audio_id; plain song cursors give
        // them through _id.
        if (cursor == null || cursor.isClosed()) {
            return null;
        }
        try {
            int count = cursor.getCount();
            if (count <= 0) {
                return null;
            }
            int column = audioIdColumn(cursor);
            if (column < 0) {
                return null;
            }
            // The starting position, which may be -1 before the first row, is restored afterwards,
            // so an adapter that holds this cursor keeps its place.
            int oldPos = cursor.getPosition();
            long[] ids = new long[count];
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                ids[i] = cursor.getLong(column);
            }
            cursor.moveToPosition(oldPos);
            return ids;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The audio ids of the rows at these positions, in the order given. Positions outside the
     * cursor are skipped. Null when none is left.
     */
    public static long[] getSongsIdsFromCursorAtPositions(Context context, Cursor cursor, List<Integer> positions) {
        if (cursor == null || cursor.isClosed() || positions == null || positions.isEmpty()) {
            return null;
        }
        try {
            int column = audioIdColumn(cursor);
            if (column < 0) {
                return null;
            }
            int oldPos = cursor.getPosition();
            // With positions [4, 99, 1] on a 10-row cursor, 99 fails to move and is skipped,
            // giving two ids that are trimmed to length 2.
            long[] ids = new long[positions.size()];
            int n = 0;
            for (Integer pos : positions) {
                if (pos != null && cursor.moveToPosition(pos)) {
                    ids[n++] = cursor.getLong(column);
                }
            }
            cursor.moveToPosition(oldPos);
            if (n == 0) {
                return null;
            }
            return n == ids.length ? ids : Arrays.copyOf(ids, n);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The audio ids of a genre's members, in the same order as getSongCursorForGenreId.
     */
    public static long[] getSongsIdsFromGenreId(Context context, long genreId) {
        // Using the same sort order as getSongCursorForGenreId keeps the indexes of this array
        // aligned with the rows that cursor shows.
        Cursor c = query(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, getSongSortOrder(context));
        return readIdsAndClose(c, 0);
    }

    public static long[] getSongsIdsFromAlbumName(Context context, String album) {
        if (album == null) {
            return null;
        }
        return getSongsIdsFromAlbumArtistNames(context, new String[]{album}, TYPE_ALBUM);
    }

    public static long[] getSongsIdsFromArtistName(Context context, String artist) {
        if (artist == null) {
            return null;
        }
        return getSongsIdsFromAlbumArtistNames(context, new String[]{artist}, TYPE_ARTIST);
    }

    /**
     * The songs of these artists (100) or albums (101): an artist's in the song sort order, an
     * album's by track.
     */
    public static long[] getSongsIdsFromAlbumArtistNames(Context context, String[] names, int type) {
        if (names == null || names.length == 0 || (type != TYPE_ARTIST && type != TYPE_ALBUM)) {
            return null;
        }
        ArrayList<String> args = new ArrayList<>();
        // Null names are dropped before the placeholders are counted. ["A", null, "B"] gives
        // "artist IN (?,?)" with two arguments.
        for (String name : names) {
            if (name != null) {
                args.add(name);
            }
        }
        if (args.isEmpty()) {
            return null;
        }
        String column = type == TYPE_ARTIST ? MediaStore.Audio.Media.ARTIST : MediaStore.Audio.Media.ALBUM;
        // Albums are sorted by name and then by track, so the tracks of each album stay grouped
        // and in order when several albums are asked for.
        String sortOrder = type == TYPE_ARTIST ? getSongSortOrder(context)
                : MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK;
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                column + " IN (" + placeholders(args.size()) + ")", toArgs(args), sortOrder);
        return readIdsAndClose(c, 0);
    }

    /**
     * The ids of the songs stored under these paths, in the order of the paths. Paths the store
     * does not know are skipped. Null when none is found.
     */
    public static long[] getMediaItemIdsFromAbsPaths(Context context, String[] paths) {
        if (paths == null || paths.length == 0) {
            return null;
        }
        // Duplicate and null paths are removed, while the first-seen order is kept for the result.
        LinkedHashSet<String> wanted = new LinkedHashSet<>();
        for (String p : paths) {
            if (p != null) {
                wanted.add(p);
            }
        }
        if (wanted.isEmpty()) {
            return null;
        }
        String[] args = wanted.toArray(new String[wanted.size()]);
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.DATA + " IN (" + placeholders(args.length) + ")", args, null);
        if (c == null) {
            return null;
        }
        HashMap<String, Long> byPath = new HashMap<>();
        try {
            while (c.moveToNext()) {
                String path = c.getString(1);
                // When the store holds several rows with one path, the first row read gives the
                // id.
                if (path != null && !byPath.containsKey(path)) {
                    byPath.put(path, c.getLong(0));
                }
            }
        } finally {
            c.close();
        }
        long[] ids = new long[args.length];
        int n = 0;
        // The walk follows args, not the cursor, so the result keeps the order of the paths that
        // were passed in.
        for (String p : args) {
            Long id = byPath.get(p);
            if (id != null) {
                ids[n++] = id;
            }
        }
        if (n == 0) {
            return null;
        }
        return n == ids.length ? ids : Arrays.copyOf(ids, n);
    }

    /**
     * The songs stored anywhere below these folders, ordered by path. Null when there are none.
     */
    public static long[] getAllSongsUnderSelectedDir(Context context, String[] dirs) {
        if (dirs == null || dirs.length == 0) {
            return null;
        }
        ArrayList<String> prefixes = new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        for (String dir : dirs) {
            if (dir == null || dir.length() == 0) {
                continue;
            }
            String prefix = dir.endsWith("/") ? dir : dir + "/";
            prefixes.add(prefix);
            if (selection.length() > 0) {
                selection.append(" OR ");
            }
            selection.append(MediaStore.Audio.Media.DATA).append(" GLOB ?");
            args.add(globEscape(prefix) + "*");
        }
        if (args.isEmpty()) {
            return null;
        }
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                selection.toString(), toArgs(args), MediaStore.Audio.Media.DATA);
        if (c == null) {
            return null;
        }
        long[] ids;
        int n = 0;
        try {
            // The array is sized to the row count. Rows with a null path or none of the prefixes
            // leave gaps, which are trimmed off below.
            ids = new long[c.getCount()];
            while (c.moveToNext()) {
                String path = c.getString(1);
                if (path == null) {
                    continue;
                }
                for (String prefix : prefixes) {
                    // The first prefix that matches adds the id and stops the loop, so a song
                    // under two of the chosen folders is counted once.
                    if (path.startsWith(prefix)) {
                        ids[n++] = c.getLong(0);
                        break;
                    }
                }
            }
        } finally {
            c.close();
        }
        if (n == 0) {
            return null;
        }
        return n == ids.length ? ids : Arrays.copyOf(ids, n);
    }

    /**
     * The songs of the file's own folder (not its subfolders), ordered by file name as the
     * folder browser lists them, with the position of this file among them. The position is -1
     * when the file is not in the store; the ids are null when the folder has no song there.
     */
    public static PairValsForAudioUnderDir getAllSongsUnderSelectedFile(Context context, File file) {
        if (file == null) {
            return new PairValsForAudioUnderDir(null, -1);
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) {
            return new PairValsForAudioUnderDir(null, -1);
        }
        final String parentPath = parent.getAbsolutePath();
        // The GLOB also matches files in subfolders, so the Java check below keeps only direct
        // children of the folder.
        String prefix = parentPath.endsWith("/") ? parentPath : parentPath + "/";
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
                MediaStore.Audio.Media.DATA + " GLOB ?", new String[]{globEscape(prefix) + "*"}, null);
        final ArrayList<Long> ids = new ArrayList<>();
        final ArrayList<String> paths = new ArrayList<>();
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String path = c.getString(1);
                    // indexOf('/', prefix.length()) finds a slash after the prefix. For prefix
                    // "/m/", "/m/a.mp3" is kept and "/m/a/b.mp3" is dropped.
                    if (path != null && path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                        ids.add(c.getLong(0));
                        paths.add(path);
                    }
                }
            } finally {
                c.close();
            }
        }
        if (ids.isEmpty()) {
            return new PairValsForAudioUnderDir(null, -1);
        }
        // Sorting an index array keeps ids and paths paired, since both lists are read through the
        // same sorted index.
        Integer[] order = new Integer[ids.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                // Names are compared in lower case with the default locale, so "b.mp3" sorts after
                // "A.mp3".
                String na = new File(paths.get(a)).getName().toLowerCase();
                String nb = new File(paths.get(b)).getName().toLowerCase();
                return na.compareTo(nb);
            }
        });
        String wanted = file.getAbsolutePath();
        long[] sorted = new long[order.length];
        int pos = -1;
        for (int i = 0; i < order.length; i++) {
            sorted[i] = ids.get(order[i]);
            // The file's absolute path must equal the stored path exactly. The first match gives
            // the position in the sorted order.
            if (pos == -1 && paths.get(order[i]).equals(wanted)) {
                pos = i;
            }
        }
        return new PairValsForAudioUnderDir(sorted, pos);
    }

    /**
     * The album id of a song, or -1 when there is none.
     */
    public static long getAlbumIdFromSongId(Context context, long songId) {
        if (songId < 0) {
            return -1;
        }
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(songId)}, null);
        long albumId = -1;
        if (c != null) {
            try {
                // A row whose album id is SQL NULL gives -1, the same as a missing row.
                if (c.moveToFirst() && !c.isNull(0)) {
                    albumId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return albumId;
    }

    /** One column of the row with that _id in a table, or null when there is no such row. */
    private static String stringById(Context context, Uri table, String column, long id) {
        Cursor c = query(context, table, new String[]{column}, BaseColumns._ID + " = ?", new String[]{String.valueOf(id)}, null);
        if (c == null) {
            return null;
        }
        try {
            // A null value in that column also gives null, so a null result does not tell a
            // missing row from an empty column.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Folders
    // ------------------------------------------------------------------------------------------

    /**
     * Every folder that holds a song of the store, directly or in a subfolder, so the folder
     * browser can walk down to each song from the storage root.
     */
    public static ArrayList<String> getDistinctMediaDirs(Context context) {
        ArrayList<String> dirs = new ArrayList<>();
        // The excluded folders are not applied here, so excluded folders still appear in the
        // browser.
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.DATA}, null, null, null);
        if (c == null) {
            return dirs;
        }
        LinkedHashSet<String> found = new LinkedHashSet<>();
        try {
            while (c.moveToNext()) {
                String path = c.getString(0);
                if (path == null) {
                    continue;
                }
                File dir = new File(path).getParentFile();
                // add returns false once a folder is already known, which stops the climb because
                // its ancestors were added with it. /s/M/a.mp3 adds /s/M, /s and /; then
                // /s/M/b/c.mp3 adds /s/M/b and stops at /s/M.
                while (dir != null && found.add(dir.getAbsolutePath())) {
                    dir = dir.getParentFile();
                }
            }
        } finally {
            c.close();
        }
        dirs.addAll(found);
        return dirs;
    }

    /**
     * The excluded folders (preference abyutils.key_excluded_dirs), sorted; empty when there are none.
     */
    public static ArrayList<String> getExcludedDirs(Context context) {
        ArrayList<String> dirs = new ArrayList<>();
        if (context == null) {
            return dirs;
        }
        try {
            // Sorting a copy gives a stable order to folders stored in an unordered set.
            Set<String> saved = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(abyutils.key_excluded_dirs, null);
            if (saved != null) {
                dirs.addAll(saved);
                Collections.sort(dirs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dirs;
    }

    /**
     * True when exactly this folder is excluded.
     */
    public static boolean isDirectoryExcluded(Context context, String path) {
        // Only an exact match counts. A subfolder of an excluded folder gives false here, although
        // withExcludedDirs hides its songs through the folder prefix.
        return path != null && getExcludedDirs(context).contains(path);
    }

    /**
     * Excludes the folder, or includes it again when it is excluded. Its songs leave or rejoin
     * the song lists, which are told to reload with "filedel".
     */
    public static void toggleExcludedDirs(Context context, String path) {
        if (context == null || path == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> saved = prefs.getStringSet(abyutils.key_excluded_dirs, null);
        // The set returned by getStringSet must not be modified, so a copy is edited.
        HashSet<String> dirs = saved == null ? new HashSet<String>() : new HashSet<>(saved);
        // remove returns false when the folder was not in the set, and then it is added, so one
        // call flips its state.
        if (!dirs.remove(path)) {
            dirs.add(path);
        }
        // commit writes at once, so queries started by the posted reload already see the new set.
        prefs.edit().putStringSet(abyutils.key_excluded_dirs, dirs).commit();
        EventBus.getDefault().post(abyutils.FILE_DELETED);
    }

    /**
     * The file system path behind a path, file:// URI or content:// URI; "" when there is none.
     */
    public static String getExactPath(Context context, String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        try {
            if (path.startsWith("content://")) {
                String real = abyutils.getRealPathFromURI(context, Uri.parse(path));
                return real != null ? real : "";
            }
            if (path.startsWith("file://")) {
                String real = Uri.parse(path).getPath();
                return real != null ? real : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return path;
    }

    /**
     * Asks the media scanner to add or update this file's row.
     */
    public static void scanMedia(Context context, File file) {
        if (context == null || file == null) {
            return;
        }
        try {
            // The scan request is a broadcast, so the row is added or updated later, not before
            // this method returns.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void scanMedia(Context context, String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        String exact = path.startsWith("file://") ? getExactPath(context, path) : path;
        if (exact.length() > 0) {
            scanMedia(context, new File(exact));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Sort orders
    // ------------------------------------------------------------------------------------------

    public static void setSongSortOrder(Context context, String order) {
        // The saved text is used as the SQL ORDER BY clause of later song queries.
        saveSortOrder(context, abyutils.songsort, order);
    }

    public static void setAlbumSortOrder(Context context, String order) {
        saveSortOrder(context, abyutils.albumsort, order);
    }

    public static void setArtistSortOrder(Context context, String order) {
        saveSortOrder(context, abyutils.artistsort, order);
    }

    private static void saveSortOrder(Context context, String key, String order) {
        if (context != null && order != null) {
            // A null context or order leaves the saved value unchanged.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, order).commit();
        }
    }

    private static String getSongSortOrder(Context context) {
        // Without a saved value, songs sort by the store's title key, albums by album key and
        // artists by artist key.
        return readSortOrder(context, abyutils.songsort, MediaStore.Audio.Media.TITLE_KEY);
    }

    private static String getAlbumSortOrder(Context context) {
        return readSortOrder(context, abyutils.albumsort, MediaStore.Audio.Albums.ALBUM_KEY);
    }

    private static String getArtistSortOrder(Context context) {
        return readSortOrder(context, abyutils.artistsort, MediaStore.Audio.Artists.ARTIST_KEY);
    }

    private static String readSortOrder(Context context, String key, String def) {
        if (context == null) {
            return def;
        }
        try {
            // A value stored under the key with a type other than string makes getString throw,
            // and then the default is used.
            return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
        } catch (Exception e) {
            return def;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Labels
    // ------------------------------------------------------------------------------------------

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String makeTimeString(Context context, long secs) {
        // Negative values are clamped to 0, which gives "0:00".
        if (secs < 0) {
            secs = 0;
        }
        // 3725 s gives 1 h, 2 min and 5 s, which is "1:02:05". 125 s has no hour and gives "2:05".
        long hours = secs / 3600;
        long minutes = (secs % 3600) / 60;
        long seconds = secs % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }

    public static String makeTimeStringMillSec(Context context, long millis) {
        // Integer division drops the fraction, so 59,999 ms shows as "0:59".
        return makeTimeString(context, millis / 1000);
    }

    /**
     * "3 album | 12 tracks"; only the track count for the unknown artist.
     */
    public static String makeAlbumsSongsLabel(Context context, int albumCount, int songCount, boolean isUnknown) {
        StringBuilder label = new StringBuilder();
        if (!isUnknown) {
            // With 3 albums and 12 tracks, the label is "3 " plus the album string plus " | 12 "
            // plus the tracks string.
            label.append(albumCount).append(' ').append(context.getString(R.string.album)).append(" | ");
        }
        label.append(songCount).append(' ').append(context.getString(R.string.tracks));
        return label.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Song and video actions
    // ------------------------------------------------------------------------------------------

    /**
     * Asks, then deletes the files and their rows. Deleted songs leave the queue first. Posts
     * "filedel" once done.
     */
    public static void deleteByIds(final Activity activity, final long[] ids, final boolean isVideo) {
        if (activity == null || ids == null || ids.length == 0) {
            return;
        }
        // Nothing is deleted unless the positive button is pressed. Cancel only closes the dialog.
        String message = activity.getResources().getQuantityString(R.plurals.sahayika_delete_confirm, ids.length, ids.length);
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs in the click handler on the UI thread. The toast shows the
                        // count, and "filedel" is posted even when nothing was removed.
                        int deleted = deleteNow(activity, ids, isVideo);
                        Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.sahayika_deleted, deleted, deleted), Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(abyutils.FILE_DELETED);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Returns how many items were removed.
     */
    private static int deleteNow(Context context, long[] ids, boolean isVideo) {
        Uri base = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        int deleted = 0;
        for (long id : ids) {
            // The path is read before the row is deleted, because afterwards the row and its _data
            // are gone.
            String path = stringById(context, base, MediaStore.MediaColumns.DATA, id);
            // A song leaves the play queue before its row and file go, so the service is not left
            // holding it.
            if (!isVideo && sService != null) {
                try {
                    sService.removeTrack(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            boolean rowGone = false;
            try {
                rowGone = resolver.delete(ContentUris.withAppendedId(base, id), null, null) > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            boolean fileGone = false;
            if (path != null) {
                File f = new File(path);
                // A file that no longer exists counts as gone, as does one that delete removes.
                fileGone = !f.exists() || f.delete();
            }
            // An item counts if either its row or its file went. A failed row delete with a null
            // path is not counted.
            if (rowGone || (path != null && fileGone)) {
                deleted++;
            }
        }
        return deleted;
    }

    /**
     * Shares the files of these songs or videos through the chooser.
     */
    public static void sendById(Context context, long[] ids, boolean isVideo) {
        if (context == null || ids == null || ids.length == 0) {
            return;
        }
        Uri base = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ArrayList<Uri> uris = new ArrayList<>();
        for (long id : ids) {
            // Content URIs are shared rather than file paths. FLAG_GRANT_READ_URI_PERMISSION lets
            // the receiving app read them.
            uris.add(ContentUris.withAppendedId(base, id));
        }
        Intent intent;
        // A single item uses ACTION_SEND with one stream. Several use ACTION_SEND_MULTIPLE with a
        // list of streams.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(isVideo ? "video/*" : "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser result is ignored here, so when nothing can share the files the user gets no
        // message.
        startActivityFrom(context, Intent.createChooser(intent, context.getString(R.string.send)));
    }

    /**
     * A dialog with what the store knows of the song or video: title, artist and album (songs),
     * duration, size, format and path.
     */
    public static void getDetailsFromId(Context context, long id, boolean isVideo) {
        if (context == null) {
            return;
        }
        Uri base = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // All columns are asked for, and only those present are shown.
        Cursor c = query(context, base, null, MediaStore.MediaColumns._ID + " = ?", new String[]{String.valueOf(id)}, null);
        if (c == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        try {
            // When the row is missing, the toast is shown, the finally block still closes the
            // cursor, and no dialog is built.
            if (!c.moveToFirst()) {
                Toast.makeText(context, R.string.filenotfound, Toast.LENGTH_SHORT).show();
                return;
            }
            String path = stringColumn(c, MediaStore.MediaColumns.DATA);
            appendDetail(context, text, R.string.sahayika_lbl_title, stringColumn(c, MediaStore.MediaColumns.TITLE));
            if (!isVideo) {
                appendDetail(context, text, R.string.sahayika_lbl_artist, unknownIfNeeded(context, stringColumn(c, MediaStore.Audio.Media.ARTIST)));
                appendDetail(context, text, R.string.sahayika_lbl_album, unknownIfNeeded(context, stringColumn(c, MediaStore.Audio.Media.ALBUM)));
            }
            // The duration column name is shared by audio and video rows, so videos get a duration
            // too. A value that does not parse is skipped.
            String duration = stringColumn(c, MediaStore.Audio.Media.DURATION);
            if (duration != null) {
                try {
                    appendDetail(context, text, R.string.sahayika_lbl_duration, makeTimeStringMillSec(context, Long.parseLong(duration)));
                } catch (NumberFormatException ignored) {
                }
            }
            long size = -1;
            String sizeText = stringColumn(c, MediaStore.MediaColumns.SIZE);
            if (sizeText != null) {
                try {
                    size = Long.parseLong(sizeText);
                } catch (NumberFormatException ignored) {
                }
            }
            // When the size column is missing or does not parse, the file's own length is used, if
            // the file exists.
            if (size < 0 && path != null && new File(path).exists()) {
                size = new File(path).length();
            }
            if (size >= 0) {
                // formatFileSize turns the byte count into a short localized text with a unit.
                appendDetail(context, text, R.string.sahayika_lbl_size, Formatter.formatFileSize(context, size));
            }
            appendDetail(context, text, R.string.sahayika_lbl_format, stringColumn(c, MediaStore.MediaColumns.MIME_TYPE));
            appendDetail(context, text, R.string.sahayika_lbl_path, path);
        } finally {
            c.close();
        }
        // The dialog is built after the cursor is closed, from the text gathered above.
        // appendDetail leaves out empty values.
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(R.string.details)
                .setMessage(text.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * A web search for the song (103) or for its lyrics (104), by title and artist.
     */
    public static void songThirayukaIntentil(Context context, long id, int what) {
        if (context == null) {
            return;
        }
        String title = null;
        String artist = null;
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(id)}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    title = c.getString(0);
                    artist = c.getString(1);
                }
            } finally {
                c.close();
            }
        }
        // A missing row, or a row with a null title, stops the search with the not-found toast.
        if (title == null) {
            Toast.makeText(context, R.string.filenotfound, Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder q = new StringBuilder(title);
        // The store's unknown-artist marker is left out of the query. Title "Song", artist "Band"
        // and what 104 give "Song Band" plus the lyrics word.
        if (artist != null && !MediaStore.UNKNOWN_STRING.equals(artist)) {
            q.append(' ').append(artist);
        }
        if (what == SEARCH_LYRICS) {
            q.append(' ').append(context.getString(R.string.sahayika_web_search_lyrics));
        }
        Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
        search.putExtra(SearchManager.QUERY, q.toString());
        // startActivityFrom returns false when no app handles web searches, and the failure toast
        // is shown.
        if (!startActivityFrom(context, search)) {
            Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens Frag_moreartistalbum with the other songs of this song's artist (100) or album (101).
     */
    public static void showMoreFromArtistAlbum(Activity activity, long audioId, int type) {
        // The fragment needs the support fragment manager, so other activities and types other
        // than 100 and 101 are ignored.
        if (!(activity instanceof FragmentActivity) || (type != TYPE_ARTIST && type != TYPE_ALBUM)) {
            return;
        }
        String column = type == TYPE_ARTIST ? MediaStore.Audio.Media.ARTIST : MediaStore.Audio.Media.ALBUM;
        // The song's artist or album name is read by its id. A missing song, or an empty column,
        // shows nothing.
        String name = stringById(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, column, audioId);
        if (name == null) {
            return;
        }
        try {
            Frag_moreartistalbum.newInstance(name, type).show(((FragmentActivity) activity).getSupportFragmentManager(), "moreartialbm");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries out a selection-mode action on ids, then calls onComplete. Songs: play, play next,
     * add to queue, add to playlist, send and delete. Videos: send, delete and details.
     */
    public static void actionModePressed(Context context, long[] ids, int menuItemId, boolean isVideo, eventListener listener) {
        if (context != null && ids != null && ids.length > 0) {
            // Share, delete and details are tested first and apply to songs and videos alike. The
            // rest apply only when isVideo is false.
            if (menuItemId == R.id.action_shareslctd) {
                sendById(context, ids, isVideo);
            } else if (menuItemId == R.id.action_delete) {
                // The delete confirmation needs an Activity, so with another context delete does
                // nothing.
                if (context instanceof Activity) {
                    deleteByIds((Activity) context, ids, isVideo);
                }
            } else if (menuItemId == R.id.action_details) {
                // Details are shown for the first selected id only.
                getDetailsFromId(context, ids[0], isVideo);
            } else if (!isVideo) {
                if (menuItemId == R.id.action_playselecd) {
                    playAll(context, ids, 0);
                } else if (menuItemId == R.id.action_playnextc) {
                    addToCurrentPlaylist(context, ids, 2);
                } else if (menuItemId == R.id.action_addtoqueue) {
                    addToCurrentPlaylist(context, ids, 3);
                } else if (menuItemId == R.id.action_addtoplaylist) {
                    addToPlaylist(context, ids);
                }
            }
        }
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Acts on a search suggestion's intent data: a song (.../audio/media/ID) opens the song
     * dialog; an artist (.../audio/artists/ID) or album (.../audio/albums/ID) opens its songs.
     */
    public static void handleSearchClick(String uri, Activity activity) {
        if (uri == null || activity == null) {
            return;
        }
        Uri parsed = Uri.parse(uri);
        List<String> segments = parsed.getPathSegments();
        if (segments == null || segments.size() < 2) {
            return;
        }
        long id;
        try {
            // A last segment that is not a number ends the method without any action.
            id = Long.parseLong(segments.get(segments.size() - 1));
        } catch (NumberFormatException e) {
            return;
        }
        String kind = segments.get(segments.size() - 2);
        if ("media".equals(kind)) {
            showSongDialog(activity, id);
        } else if ("artists".equals(kind) || "albums".equals(kind)) {
            boolean isArtist = "artists".equals(kind);
            Uri table = isArtist ? MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI : MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            String column = isArtist ? MediaStore.Audio.Artists.ARTIST : MediaStore.Audio.Albums.ALBUM;
            // The id is turned back into the artist or album name, because MainActivity's detail
            // view is opened by name.
            String name = stringById(activity, table, column, id);
            if (name != null && activity instanceof MainActivity) {
                ((MainActivity) activity).fillDetaildata(name, isArtist ? TYPE_ARTIST : TYPE_ALBUM, true);
            }
        }
    }

    /**
     * The nine-item dialog for one song: play, play next, add to queue, add to playlist, send,
     * delete, cut, ringtone and details.
     */
    public static void showSongDialog(Context context, long id) {
        if (context == null) {
            return;
        }
        // The title lookup also checks that the song still exists before the dialog opens.
        String title = stringById(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE, id);
        if (title == null) {
            Toast.makeText(context, R.string.filenotfound, Toast.LENGTH_SHORT).show();
            return;
        }
        // This order has to match the cases 0 to 8 in SongDialogItemListener. Inserting an item
        // here shifts every later action.
        String[] items = new String[]{
                context.getString(R.string.play),
                context.getString(R.string.playnext),
                context.getString(R.string.addtoqueue),
                context.getString(R.string.addtoplaylist),
                context.getString(R.string.send),
                context.getString(R.string.delete),
                context.getString(R.string.cut),
                context.getString(R.string.setasringtone),
                context.getString(R.string.details)};
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(title)
                .setItems(items, new SongDialogItemListener(context, id))
                .setNegativeButton(android.R.string.cancel, new DialogCloseListener())
                .show();
    }

    static final class DialogCloseListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Carries out the song dialog's items by index for the song id it was built with.
     */
    static final class SongDialogItemListener implements DialogInterface.OnClickListener {
        final Context context;
        final long id;

        SongDialogItemListener(Context context, long id) {
            this.context = context;
            this.id = id;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    // Play is posted to the current thread's looper, so it runs after this click
                    // handler and the dismiss below have finished.
                    new Handler().post(new Runnable() {
                        @Override
                        public final void run() {
                            SangeethaSahayika.playAll(context, new long[]{id}, 0);
                        }
                    });
                    break;
                case 1:
                    SangeethaSahayika.addToCurrentPlaylist(context, new long[]{this.id}, 2);
                    break;
                case 2:
                    SangeethaSahayika.addToCurrentPlaylist(context, new long[]{this.id}, 3);
                    break;
                // Cases that end in return skip the dismiss below; cases that end in break reach
                // it.
                case 3:
                    SangeethaSahayika.addToPlaylist(context, new long[]{this.id});
                    return;
                case 4:
                    SangeethaSahayika.sendById(context, new long[]{this.id}, false);
                    return;
                case 5:
                    // The cast requires the dialog to have been opened with an Activity, which
                    // deleteByIds needs for its own confirmation dialog.
                    SangeethaSahayika.deleteByIds((Activity) context, new long[]{this.id}, false);
                    return;
                case 6:
                    SangeethaSahayika.cutSong(context, this.id);
                    return;
                case 7:
                    SangeethaSahayika.setRingtone(context, this.id);
                    break;
                case 8:
                    SangeethaSahayika.getDetailsFromId(context, this.id, false);
                    break;
                default:
                    return;
            }
            dialog.dismiss();
        }
    }

    /**
     * Genuineness check: true only when the app is signed with one of GENUINE_SIGNATURES. None
     * is listed, so this answers false.
     */
    public static boolean applicationSathyamano(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // GET_SIGNATURES returns the certificates the installed package is signed with.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info == null || info.signatures == null) {
                return false;
            }
            // digest resets the MessageDigest after each call, so one instance serves every
            // signature in turn.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Signature signature : info.signatures) {
                byte[] digest = md.digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // b & 0xff stops sign extension, so byte -1 becomes 255 and is written as
                    // "ff". Each byte gives two lowercase hex digits.
                    hex.append(String.format(Locale.US, "%02x", b & 0xff));
                }
                for (String genuine : GENUINE_SIGNATURES) {
                    // One certificate matching any listed digest is enough. The comparison ignores
                    // case, so listed digests may be written in upper case.
                    if (genuine.equalsIgnoreCase(hex.toString())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // A failed lookup or digest is logged and falls through to false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A chooser of "new playlist" and the existing playlists. The songs are added to the chosen
     * one and "playslschnged" is posted.
     */
    public static void addToPlaylist(final Context context, final long[] ids) {
        if (context == null || ids == null || ids.length == 0) {
            return;
        }
        ArrayList<playlistobj> playlists = SangeethaKurippSahayam.getAllPlaylist(context.getContentResolver());
        // A null playlist list is replaced by an empty one, so the chooser then offers only "new
        // playlist".
        final ArrayList<playlistobj> choices = playlists != null ? playlists : new ArrayList<playlistobj>();
        String[] items = new String[choices.size() + 1];
        // Slot 0 is "new playlist", which shifts the existing playlists up by one: which 2 is
        // choices[1].
        items[0] = context.getString(R.string.sahayika_new_playlist);
        for (int i = 0; i < choices.size(); i++) {
            items[i + 1] = choices.get(i).getName();
        }
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(R.string.addtoplaylist)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                            askNewPlaylist(context, ids);
                        } else if (which - 1 < choices.size()) {
                            addToPlaylistAndPost(context, ids, choices.get(which - 1).getId());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogCloseListener())
                .show();
    }

    /**
     * Asks for the name of a new playlist and adds the songs to it. A name already taken adds to
     * that playlist, keeping its songs.
     */
    private static void askNewPlaylist(final Context context, final long[] ids) {
        final Dialog dialog = new Dialog(context, R.style.MyAlertDialogStyle);
        dialog.setTitle(R.string.sahayika_new_playlist);
        dialog.setContentView(R.layout.nw_playlist);
        final EditText nameView = dialog.findViewById(R.id.playlist_name);
        final Button save = dialog.findViewById(R.id.btn_ok);
        save.setText(R.string.save);
        // Save stays disabled until the name has a non-blank character; the watcher enables it as
        // the text changes.
        save.setEnabled(false);
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                save.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is trimmed, so "Road " and "Road" name the same playlist.
                String name = nameView.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                ContentResolver resolver = context.getContentResolver();
                // getPlaylist returns -1 when no playlist has this name, and then one is created.
                // If creating also gives -1, addToPlaylistAndPost does nothing.
                long playlistId = SangeethaKurippSahayam.getPlaylist(resolver, name);
                if (playlistId == -1) {
                    playlistId = SangeethaKurippSahayam.createPlaylist(resolver, name);
                }
                dialog.dismiss();
                addToPlaylistAndPost(context, ids, playlistId);
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static void addToPlaylistAndPost(Context context, long[] ids, long playlistId) {
        // A playlist id of -1 adds nothing and posts nothing.
        if (playlistId == -1) {
            return;
        }
        try {
            SangeethaKurippSahayam.addToPlaylist(context, ids, playlistId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // "playslschnged" is posted even when adding threw, so playlist screens reload in either
        // case.
        EventBus.getDefault().post(abyutils.PLAYLIST_CHANGED);
    }

    /**
     * Makes the song the phone's ringtone. Where writing system settings needs the user's leave
     * and it is missing, the settings screen for it is opened instead.
     */
    public static void setRingtone(Context context, long id) {
        if (context == null) {
            return;
        }
        // From Android 6, setting the default ringtone writes system settings, which needs the
        // user's leave. Without it, the method opens that screen and returns without setting the
        // tone, so the user has to repeat the action.
        if (MediaPlaybackService.isMarshmallowOrLater && !Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
            startActivityFrom(context, intent);
            Toast.makeText(context, R.string.sahayika_ringtone_permission, Toast.LENGTH_LONG).show();
            return;
        }
        // The ringtone is set to the song's content URI, not to its file path.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        String title = stringById(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.TITLE, id);
        if (title == null) {
            Toast.makeText(context, R.string.filenotfound, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Marks the row as a ringtone, so ringtone pickers list it too.
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
            context.getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // setActualDefaultRingtoneUri writes the system setting. Failures such as a refused
            // write show the failure toast.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            Toast.makeText(context, context.getString(R.string.sahayika_ringtone_set, title), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The lyrics in the file's tags, or null when there are none or the file cannot be read.
     */
    public static String getLyrics(Context context, String path) {
        if (path == null) {
            return null;
        }
        try {
            // getExactPath gives "" when it cannot resolve the path, and a File for "" does not
            // exist, so the method returns null.
            File file = new File(getExactPath(context, path));
            if (!file.exists()) {
                return null;
            }
            // jaudiotagger reads the tags from the file itself. Unsupported or damaged files
            // throw, and the catch turns that into null.
            AudioFile audioFile = AudioFileIO.read(file);
            Tag tag = audioFile.getTag();
            if (tag == null) {
                return null;
            }
            String lyrics = tag.getFirst(FieldKey.LYRICS);
            // Whitespace-only lyrics count as none.
            return lyrics == null || lyrics.trim().length() == 0 ? null : lyrics;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the cutting screen for this song.
     */
    public static void cutSong(Context context, long id) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, Activity_cutter.class);
        // The song id is passed under the extra "songid".
        intent.putExtra("songid", id);
        startActivityFrom(context, intent);
    }

    public static void startRecord(Activity activity) {
        if (activity != null) {
            // A null activity shows no dialog.
            RecorderDialog.show(activity);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /**
     * Starts the activity, as a new task when context is not an activity. False when nothing
     * handles the intent.
     */
    private static boolean startActivityFrom(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK. The flag is added to the caller's intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Exception e) {
            // Other failures, including a null context, are logged and also give false.
            e.printStackTrace();
            return false;
        }
    }

    private static int audioIdColumn(Cursor cursor) {
        // In playlist and genre member tables _id is the member row's id, not the song's, so
        // audio_id is preferred where the cursor has it.
        int column = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        if (column < 0) {
            column = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        }
        return column;
    }

    /**
     * Reads one long column of every row and closes the cursor. Null when there are no rows.
     */
    private static long[] readIdsAndClose(Cursor c, int column) {
        if (c == null) {
            return null;
        }
        try {
            // A cursor with no rows returns null, and the finally block still closes it.
            int count = c.getCount();
            if (count <= 0) {
                return null;
            }
            long[] ids = new long[count];
            int n = 0;
            while (c.moveToNext()) {
                ids[n++] = c.getLong(column);
            }
            // Fewer rows read than counted leaves n below count, and the array is trimmed to the
            // ids that were read.
            return n == count ? ids : Arrays.copyOf(ids, n);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            c.close();
        }
    }

    /**
     * Adds "_data NOT GLOB ?" for each excluded folder to selection; the patterns go into args.
     */
    private static String withExcludedDirs(Context context, String selection, List<String> args) {
        ArrayList<String> excluded = getExcludedDirs(context);
        // With nothing excluded the selection is returned as it came, possibly null, and args is
        // left as it was.
        if (excluded.isEmpty()) {
            return selection;
        }
        StringBuilder sb = new StringBuilder();
        if (selection != null && selection.length() > 0) {
            // The caller's selection is wrapped in parentheses, so an OR inside it cannot bind to
            // the AND clauses added here.
            sb.append('(').append(selection).append(')');
        }
        for (String dir : excluded) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(MediaStore.Audio.Media.DATA).append(" NOT GLOB ?");
            args.add(globEscape(dir.endsWith("/") ? dir : dir + "/") + "*");
        }
        return sb.toString();
    }

    /**
     * Makes the GLOB wildcards of a path match themselves.
     */
    private static String globEscape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Wrapping a wildcard in brackets makes GLOB match it literally: "/x/a*b?" becomes
            // "/x/a[*]b[?]". A ']' outside brackets already matches itself.
            if (ch == '*' || ch == '?' || ch == '[') {
                sb.append('[').append(ch).append(']');
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** n question marks joined by commas, for a selection such as "_id IN (?,?,?)". */
    public static String placeholders(int n) {
        // For n 3 this gives "?,?,?". For 0 it gives "", so callers check for at least one
        // argument first.
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    private static String[] toArgs(List<String> args) {
        // An empty list becomes null, so a query with no placeholders gets no selection arguments.
        return args == null || args.isEmpty() ? null : args.toArray(new String[args.size()]);
    }

    private static String stringColumn(Cursor c, String name) {
        int column = c.getColumnIndex(name);
        // A missing column or an SQL NULL value gives null. getString failing on a value it cannot
        // convert also gives null.
        if (column < 0 || c.isNull(column)) {
            return null;
        }
        try {
            return c.getString(column);
        } catch (Exception e) {
            return null;
        }
    }

    private static String unknownIfNeeded(Context context, String value) {
        // Both null and the store's unknown marker show the localized "unknown" text.
        if (value == null || MediaStore.UNKNOWN_STRING.equals(value)) {
            return context.getString(R.string.unknown);
        }
        return value;
    }

    private static void appendDetail(Context context, StringBuilder text, int label, String value) {
        // Empty values are left out, so the details dialog shows only the fields the row has.
        if (value == null || value.length() == 0) {
            return;
        }
        if (text.length() > 0) {
            text.append("\n\n");
        }
        // Each entry is the label, a colon and a line break, then the value. Entries are separated
        // by a blank line, as in "Title:\nSong\n\nArtist:\nBand".
        text.append(context.getString(label)).append(":\n").append(value);
    }
}
