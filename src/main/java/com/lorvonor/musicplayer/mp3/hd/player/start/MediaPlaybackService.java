/*
 * Plays a queue of MediaStore audio ids through one MediaPlayer, controlled through the bound
 * ServiceStub and through start intents. open, next, prev and setQueuePosition all go through
 * goTo, which reads the row with loadRow, prepares the player in loadPlayer and announces the
 * change through notifyChange. The queue, queuePos and shuffle history are shared state guarded by
 * the service's monitor, and completion, errors, the sleep-timer Runnable and the cast listener
 * take the same lock before touching it. While casting, loadPlayer hands each track to castLoad,
 * which mutes the local player and loads the track on the receiver.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.equalizer.EqualizerActivity;
import com.lorvonor.musicplayer.mp3.hd.player.equalizer.EqualizerHelperClass;
import com.lorvonor.musicplayer.mp3.hd.player.equalizer.equtils;
import com.lorvonor.musicplayer.mp3.hd.player.nsvr.CastServer;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Plays a queue of MediaStore audio ids with one MediaPlayer. It is started (for the transport
 * actions below) and bound (for IMediaPlaybackService). State changes are posted on EventBus as
 * plain Strings and, while key_scrobble or key_broadcast is on, also sent as the standard
 * com.android.music broadcasts. It also runs the sleep timer, the shake control and the effects.
 */
public class MediaPlaybackService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SharedPreferences.OnSharedPreferenceChangeListener,
        SensorEventListener {

    public static boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Actions handled by onStartCommand; each string matches a com.android.music command name.
     */
    public static final String TOGGLEPAUSE_ACTION = "com.android.music.musicservicecommand.togglepause";
    public static final String NEXT_ACTION = "com.android.music.musicservicecommand.next";
    public static final String PREVIOUS_ACTION = "com.android.music.musicservicecommand.previous";
    /** Broadcast actions; on EventBus the first two carry the suffix "_aby". */
    public static final String META_CHANGED = "com.android.music.metachanged";
    public static final String PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    /**
     * Posted on EventBus as it is, without the suffix and without a broadcast (see notifyChange).
     */
    public static final String QUEUE_CHANGED = "com.android.music.queuechanged";
    /** Posted on EventBus when casting starts and when it ends. */
    public static final String CAST_CONNECTED = "com.android.music.castupdateconnected";
    public static final String CAST_NOT_CONNECTED = "com.android.music.castupdatenotconnected";
    /**
     * Setting of the cast server: the address it listens on, which the receiver must reach (empty
     * or unset: the first non-loopback IPv4 address of this machine). It serves on any free port.
     */
    public static final String KEY_CAST_HOST = "key_cast_host";

    /**
     * Shown by getTrackName and its siblings when a tag is null or empty.
     */
    private static final String UNKNOWN = MediaStore.UNKNOWN_STRING;
    /**
     * loadRow reads these by index, so the order matters: 1 path, 2 title, 3 artist, 4 album, 5
     * album id, 6 artist id.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID};
    /**
     * Minimum time between two accepted shakes, on the elapsedRealtime clock.
     */
    private static final long SHAKE_GAP_MS = 1000;

    private final IBinder binder = new ServiceStub();
    /**
     * Main-looper handler; the sleep-timer Runnable runs on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private SharedPreferences prefs;
    private MediaPlayer player;
    private EqualizerHelperClass eqHelper;
    private boolean effectsEnabled;

    private long[] queue = new long[0];
    /**
     * -1 means no current track; otherwise an index into queue.
     */
    private int queuePos = -1;
    /** Queue positions already played in this shuffle round, oldest first; prev walks back on it. */
    private final ArrayList<Integer> history = new ArrayList<>();
    /**
     * repeatMode 1 repeats the current track and 2 wraps around the queue; other values stop at
     * its end. shuffleMode 1 turns on random order in nextPos and the history in prev and goTo;
     * other values play in order.
     */
    private int repeatMode;
    private int shuffleMode;

    private long audioId = -1;
    private long albumId = -1;
    private long artistId = -1;
    private String path;
    private String title;
    private String artist;
    private String album;
    /**
     * prepared: the player holds a loaded data source. playing: the state last reported through
     * PLAYSTATE_CHANGED, changed only by setPlaying.
     */
    private boolean prepared;
    private boolean playing;
    /**
     * Set by the sleep timer when a track-based timer fires during playback; onCompletion then
     * ends the timer instead of advancing.
     */
    private boolean stopAtTrackEnd;
    /**
     * Starts ten gaps in the past so the first shake always passes the gap check.
     */
    private long lastShake = -SHAKE_GAP_MS * 10;
    /**
     * Counts ACTION_MEDIA_MOUNTED broadcasts since the service was created; clients read it
     * through getMediaMountedCount.
     */
    private int mediaMountedCount;

    private CastContext castContext;
    /** Serves the playing track to the receiver while casting. */
    private CastServer castServer;
    /** The receiver's media client; not null while casting. */
    private RemoteMediaClient castClient;

    /**
     * Registered on the shared CastContext by initCast and removed in onDestroy.
     */
    private final CastStateListener castStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int newState) {
            // Any state other than CONNECTED ends a running cast; the lock is the one held by the
            // synchronized methods that touch the cast fields.
            if (newState != CastState.CONNECTED) {
                synchronized (MediaPlaybackService.this) {
                    if (castClient != null || castServer != null) {
                        endCast();
                    }
                }
            }
        }
    };

    /**
     * Posted on handler by armSleepTimer with the delay left until the stored end time.
     */
    private final Runnable sleepTimer = new Runnable() {
        @Override
        public void run() {
            synchronized (MediaPlaybackService.this) {
                // A track-based timer lets the playing track finish (see onCompletion).
                if (playing && prefs.getBoolean(abyutils.timeout_basedOnTrack, false)) {
                    stopAtTrackEnd = true;
                } else {
                    // Otherwise playback pauses now and timeout_enabled is cleared; pause does
                    // nothing when nothing plays.
                    pause();
                    endSleepTimer();
                }
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A mounted volume may bring files back, so listeners refresh the queue view and the
            // current row is read again.
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                mediaMountedCount++;
                notifyChange(QUEUE_CHANGED);
                refreshSongDetail();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        player = new MediaPlayer();
        // Holds a partial wake lock while playing so the CPU keeps decoding with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Effects are created at start only if the equalizer preference was left on.
        if (prefs.getBoolean(EqualizerActivity.eqKeypref, false)) {
            initEqualizerHelper();
            setEnableAllEffects(true);
        }
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Restores a timer set before the service was created; an end time already past fires at
        // once.
        armSleepTimer();
        updateShake();
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // ACTION_MEDIA_MOUNTED carries a file: data URI, and a filter without a data scheme would
        // not match it.
        media.addDataScheme("file");
        registerReceiver(receiver, media);
    }

    @Override
    public void onDestroy() {
        // Drops the pending sleep-timer callback so it cannot run after release.
        handler.removeCallbacksAndMessages(null);
        synchronized (this) {
            if (castContext != null) {
                castContext.removeCastStateListener(castStateListener);
            }
            if (castClient != null || castServer != null) {
                endCast();
            }
        }
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        unregisterReceiver(receiver);
        stop();
        // Effects are released before the player whose audio session they sit on.
        releaseEqualizerHelper();
        player.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system under START_STICKY delivers a null intent, which falls through
        // to no action.
        String action = intent == null ? null : intent.getAction();
        if (TOGGLEPAUSE_ACTION.equals(action)) {
            togglePause();
        } else if (NEXT_ACTION.equals(action)) {
            next(true);
        } else if (PREVIOUS_ACTION.equals(action)) {
            prev(true);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // ---- transport ----

    public synchronized void open(long[] list, int position) {
        // An empty or null list leaves the current queue and track untouched.
        if (list == null || list.length == 0) {
            return;
        }
        // A copy, so later changes to the caller's array do not reach the queue.
        queue = list.clone();
        history.clear();
        if (position < 0 || position >= list.length) {
            // Out-of-range position: a random start under shuffle, else the first. Example:
            // position -1 with 5 tracks and shuffle 1 picks one of 0..4.
            position = shuffleMode == 1 ? random.nextInt(list.length) : 0;
        }
        notifyChange(QUEUE_CHANGED);
        // remember is false so the old queue's position does not enter the new history.
        goTo(position, true, false);
    }

    /** A file of the MediaStore is opened as a queue of one; any other path (or URL) without a queue. */
    public synchronized void openFile(String file) {
        if (file == null) {
            return;
        }
        // A path known to MediaStore becomes a one-item queue so next, prev and metadata work as
        // usual.
        long id = idForPath(file);
        if (id >= 0) {
            open(new long[]{id}, 0);
            return;
        }
        queue = new long[0];
        queuePos = -1;
        history.clear();
        // Clears every metadata field and sets audioId to -1 before path is set by hand.
        loadRow(-1);
        path = file;
        // The title is the last path segment: a URL ending in /song.mp3 shows song.mp3.
        title = Uri.parse(file).getLastPathSegment();
        notifyChange(QUEUE_CHANGED);
        loadPlayer();
        notifyChange(META_CHANGED);
        play();
    }

    public synchronized void play() {
        if (!prepared) {
            // After stop() or an error the current track is loaded again.
            loadPlayer();
        }
        // Still not prepared means there is no path or the load failed; the state is reported as
        // stopped.
        if (!prepared) {
            setPlaying(false);
            return;
        }
        player.start();
        // Transport calls are repeated on the receiver while casting; the muted local player keeps
        // time.
        if (castClient != null) {
            castClient.play();
        }
        setPlaying(true);
    }

    public synchronized void pause() {
        // Only acts while playing, so a second pause sends no extra PLAYSTATE_CHANGED.
        if (playing) {
            player.pause();
            if (castClient != null) {
                castClient.pause();
            }
            setPlaying(false);
        }
    }

    public synchronized void togglePause() {
        if (playing) {
            pause();
        } else {
            play();
        }
    }

    /** Unloads the track (the queue and the current position stay); play() loads it again. */
    public synchronized void stop() {
        // reset drops the data source, which is why prepared is cleared with it.
        player.reset();
        prepared = false;
        if (castClient != null) {
            castClient.pause();
        }
        setPlaying(false);
    }

    /** @param play whether the new track starts playing */
    public synchronized void next(boolean play) {
        // byUser true: the end of the queue wraps to the start even without repeat, and an
        // exhausted shuffle round starts anew.
        int pos = nextPos(true);
        if (pos >= 0) {
            goTo(pos, play, true);
        }
    }

    public synchronized void prev(boolean play) {
        if (queue.length == 0) {
            return;
        }
        int pos;
        // Under shuffle the last history entry is popped, so repeated prev walks back through the
        // played order; once history is empty it falls back to the previous index.
        if (shuffleMode == 1 && !history.isEmpty()) {
            pos = history.remove(history.size() - 1);
        } else {
            // Wraps from the first track, or from none, to the last: queuePos 0 or -1 with 4
            // tracks gives 3.
            pos = queuePos > 0 ? queuePos - 1 : queue.length - 1;
        }
        // remember is false: stepping back must not push the current position, or prev and the
        // history would loop.
        goTo(pos, play, false);
    }

    public synchronized long seek(long pos) {
        if (!prepared) {
            return -1;
        }
        // Clamped to 0..duration: seek(-5) goes to 0, and seeking past a 180000 ms track goes to
        // 180000.
        pos = Math.max(0, Math.min(pos, player.getDuration()));
        player.seekTo((int) pos);
        if (castClient != null) {
            castClient.seek(pos);
        }
        return pos;
    }

    public synchronized long position() {
        // -1 while nothing is loaded; notifyChange puts these values into broadcasts.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public synchronized long duration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        synchronized (this) {
            int pos = -1;
            // Sleep timer waiting for the track end: it is cleared and pos stays -1, so the track
            // rewinds and stops below.
            if (stopAtTrackEnd) {
                endSleepTimer();
            } else if (repeatMode == 1) {
                // Repeat-one restarts the same prepared track without goTo, so no META_CHANGED is
                // posted.
                player.start();
                if (castClient != null) {
                    castClient.seek(0);
                    castClient.play();
                }
                return;
            } else {
                // Automatic advance: nextPos(false) returns -1 at the end of the queue unless
                // repeatMode is 2.
                pos = nextPos(false);
            }
            if (pos >= 0) {
                goTo(pos, true, true);
            } else {
                // End of the queue (or of the sleep timer): stay on this track, at its start.
                player.seekTo(0);
                if (castClient != null) {
                    castClient.pause();
                    castClient.seek(0);
                }
                setPlaying(false);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        synchronized (this) {
            // Reset leaves the player idle, and the next play() reloads the track through
            // loadPlayer. Returning true marks the error handled, so onCompletion is not called
            // for it.
            player.reset();
            prepared = false;
            setPlaying(false);
        }
        return true;
    }

    /** Queue position that follows the current one, or -1 when playback ends there. */
    private int nextPos(boolean byUser) {
        int n = queue.length;
        if (n == 0) {
            return -1;
        }
        // Shuffle draws at random among positions that are neither current nor in history.
        // Example: 4 tracks, current 2, history [0]: candidates are 1 and 3. A one-track queue
        // skips this and takes the ordered path.
        if (shuffleMode == 1 && n > 1) {
            ArrayList<Integer> left = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (i != queuePos && !history.contains(i)) {
                    left.add(i);
                }
            }
            if (left.isEmpty()) {
                // Round exhausted: automatic play stops unless repeat-all; a user skip or
                // repeat-all clears history and draws from every position but the current one.
                if (repeatMode != 2 && !byUser) {
                    return -1;
                }
                history.clear();
                for (int i = 0; i < n; i++) {
                    if (i != queuePos) {
                        left.add(i);
                    }
                }
            }
            return left.get(random.nextInt(left.size()));
        }
        // In order: the next index, else 0 for repeat-all or a user skip. Example: queuePos 4 of 5
        // gives -1 on completion without repeat, 0 on next().
        if (queuePos + 1 < n) {
            return queuePos + 1;
        }
        return (repeatMode == 2 || byUser) ? 0 : -1;
    }

    private void goTo(int pos, boolean play, boolean remember) {
        // Only under shuffle does the position being left go into history, for prev to pop later.
        if (remember && queuePos >= 0 && shuffleMode == 1) {
            history.add(queuePos);
        }
        queuePos = pos;
        // The caller must pass a valid index, since queue[pos] is read without a check.
        loadRow(queue[pos]);
        loadPlayer();
        notifyChange(META_CHANGED);
        if (play) {
            play();
        } else {
            setPlaying(false);
        }
    }

    /** Loads path into the player, prepared synchronously. */
    private void loadPlayer() {
        // Reset before every load; any failure leaves prepared false and the player reset, which
        // play() reports as not playing.
        player.reset();
        prepared = false;
        if (path == null) {
            return;
        }
        try {
            player.setDataSource(path);
            player.prepare();
            prepared = true;
            // attachReverb only attaches once prepared is true, so it runs here after each
            // successful prepare.
            attachReverb();
        } catch (Exception e) {
            e.printStackTrace();
            player.reset();
        }
        // Runs even after a failed load; castLoad then pauses the receiver because prepared is
        // false.
        castLoad();
    }

    private void loadRow(long id) {
        audioId = id;
        albumId = -1;
        artistId = -1;
        // Every field is cleared first so a missing row or a failed query leaves no stale
        // metadata.
        path = null;
        title = null;
        artist = null;
        album = null;
        // id -1 is used for an empty queue or a file outside MediaStore.
        if (id < 0) {
            return;
        }
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
                    MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(id)}, null);
            if (c != null && c.moveToFirst()) {
                path = c.getString(1);
                title = c.getString(2);
                artist = c.getString(3);
                album = c.getString(4);
                albumId = c.getLong(5);
                artistId = c.getLong(6);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Looks up the audio id whose DATA column equals the exact path; -1 when there is none or the
     * query fails.
     */
    private long idForPath(String file) {
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                    new String[]{file}, null);
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Posts PLAYSTATE_CHANGED only on a real change.
     */
    private void setPlaying(boolean value) {
        if (playing != value) {
            playing = value;
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    private void notifyChange(String what) {
        // Queue changes reach only EventBus listeners; the broadcast below is for metadata and
        // play-state.
        if (QUEUE_CHANGED.equals(what)) {
            EventBus.getDefault().post(what);
            return;
        }
        // EventBus receives "com.android.music.metachanged_aby" and the like; the broadcast keeps
        // the plain action.
        EventBus.getDefault().post(what + "_aby");
        // The extras follow the com.android.music layout; position and duration are -1 when
        // nothing is loaded.
        if (prefs.getBoolean(abyutils.Scrobble, false) || prefs.getBoolean(abyutils.Broadcast, false)) {
            Intent intent = new Intent(what);
            intent.putExtra("id", audioId);
            intent.putExtra("artist", getArtistName());
            intent.putExtra("album", getAlbumName());
            intent.putExtra("track", getTrackName());
            intent.putExtra("playing", playing);
            intent.putExtra("duration", duration());
            intent.putExtra("position", position());
            sendBroadcast(intent);
        }
    }

    // ---- track ----

    public synchronized String getTrackName() {
        return known(title);
    }

    public synchronized String getArtistName() {
        return known(artist);
    }

    public synchronized String getAlbumName() {
        return known(album);
    }

    private static String known(String s) {
        return s == null || s.length() == 0 ? UNKNOWN : s;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getAudioId() {
        return audioId;
    }

    public String getPath() {
        return path;
    }

    public synchronized long getSongIdByPos(int pos) {
        return pos >= 0 && pos < queue.length ? queue[pos] : -1;
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public int getMediaMountedCount() {
        return mediaMountedCount;
    }

    /** Reads the current row again (after a tag edit, say). */
    public synchronized void refreshSongDetail() {
        if (audioId >= 0) {
            // The path being played is kept if the row can no longer be read, so casting and
            // getPath still see the loaded file.
            String playingPath = path;
            loadRow(audioId);
            if (path == null) {
                path = playingPath;
            }
        }
        notifyChange(META_CHANGED);
    }

    // ---- queue ----

    public synchronized long[] getQueue() {
        // A copy, so callers cannot alter the live queue.
        return queue.clone();
    }

    public synchronized int getQueuePosition() {
        return queuePos;
    }

    public synchronized int getQueueSize() {
        return queue.length;
    }

    public synchronized void setQueuePosition(int index, boolean play) {
        // Out-of-range indexes are ignored; the position being left enters the shuffle history.
        if (index >= 0 && index < queue.length) {
            goTo(index, play, true);
        }
    }

    /** @param action 2 inserts after the current track, anything else adds at the end */
    public synchronized void enqueue(long[] list, int action) {
        if (list == null || list.length == 0) {
            return;
        }
        // Into an empty queue the list is opened and its first track plays.
        if (queue.length == 0) {
            open(list, 0);
            return;
        }
        // Insert point: right after the current track for action 2, else at the end. Example:
        // queue [a,b,c], queuePos 0, action 2, list [x] gives [a,x,b,c]; queuePos stays 0 because
        // the insert comes after it.
        int at = action == 2 ? queuePos + 1 : queue.length;
        long[] newQueue = new long[queue.length + list.length];
        System.arraycopy(queue, 0, newQueue, 0, at);
        System.arraycopy(list, 0, newQueue, at, list.length);
        System.arraycopy(queue, at, newQueue, at + list.length, queue.length - at);
        queue = newQueue;
        // History holds positions, which the insert may shift, so it is reset.
        history.clear();
        notifyChange(QUEUE_CHANGED);
    }

    public synchronized void moveQueueItem(int from, int to) {
        int n = queue.length;
        if (from < 0 || from >= n) {
            return;
        }
        // to is clamped into the queue; a from out of range does nothing.
        to = Math.max(0, Math.min(to, n - 1));
        if (from == to) {
            return;
        }
        long item = queue[from];
        // Shifts the items between from and to by one towards from, then puts the item at to.
        // Example: [a,b,c,d] moving 0 to 2 gives [b,c,a,d].
        if (from < to) {
            System.arraycopy(queue, from + 1, queue, from, to - from);
        } else {
            System.arraycopy(queue, to, queue, to + 1, from - to);
        }
        queue[to] = item;
        // queuePos follows its track: with current 2, moving 0 to 3 shifts it to 1; with current
        // 1, moving 3 to 0 shifts it to 2.
        if (queuePos == from) {
            queuePos = to;
        } else if (from < queuePos && to >= queuePos) {
            queuePos--;
        } else if (from > queuePos && to <= queuePos) {
            queuePos++;
        }
        history.clear();
        notifyChange(QUEUE_CHANGED);
    }

    /** Removes positions first..last (inclusive) and returns how many went. */
    public synchronized int removeTracks(int first, int last) {
        int n = queue.length;
        // The range is clipped to the queue; an empty or inverted range removes nothing and
        // returns 0.
        first = Math.max(first, 0);
        last = Math.min(last, n - 1);
        if (first > last) {
            return 0;
        }
        int count = last - first + 1;
        long[] newQueue = new long[n - count];
        System.arraycopy(queue, 0, newQueue, 0, first);
        System.arraycopy(queue, last + 1, newQueue, first, n - last - 1);
        queue = newQueue;
        history.clear();
        // Tracks removed before the current one shift it down by count. Example: queuePos 5,
        // removing 1..2 gives 3.
        if (queuePos > last) {
            queuePos -= count;
        } else if (queuePos >= first) {
            // The current track went: the one now at its place (or the first) takes over.
            if (newQueue.length == 0) {
                stop();
                queuePos = -1;
                loadRow(-1);
                notifyChange(META_CHANGED);
            } else {
                // Keeps the play state; if the removal ran to the end, the first track takes over.
                // Example: 4 tracks, current 3, remove 2..3: the new length is 2, first 2 is out
                // of range, so position 0.
                goTo(first < newQueue.length ? first : 0, playing, false);
            }
        }
        notifyChange(QUEUE_CHANGED);
        return count;
    }

    public synchronized int removeTrack(long id) {
        int count = 0;
        // Walks backwards so removing an item does not shift the indexes still to be checked.
        for (int i = queue.length - 1; i >= 0; i--) {
            if (queue[i] == id) {
                count += removeTracks(i, i);
            }
        }
        return count;
    }

    public synchronized int removeTracksByIds(long[] ids) {
        int count = 0;
        if (ids != null) {
            for (long id : ids) {
                count += removeTrack(id);
            }
        }
        return count;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public synchronized void setRepeatMode(int mode) {
        repeatMode = mode;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public synchronized void setShuffleMode(int mode) {
        // Switching modes clears history so prev does not jump to positions from another round.
        shuffleMode = mode;
        history.clear();
    }

    // ---- effects ----

    /** Creates the effects on the player's session and restores what EqualizerActivity saved. */
    public synchronized void initEqualizerHelper() {
        // Creates the helper once; later calls keep the existing effects.
        if (eqHelper != null) {
            return;
        }
        eqHelper = new EqualizerHelperClass(player.getAudioSessionId(), prefs);
        try {
            // A stored preset index wins; otherwise the saved custom bands named by
            // preset_selected are applied.
            int preset = equtils.getSelectedEqPresetIndex(eqHelper, prefs);
            if (preset >= 0) {
                eqHelper.usePreset(preset);
            } else {
                eqHelper.applySavedEqObj(equtils.getSavedEqObject(prefs,
                        prefs.getString(abyutils.preset_selected, "null")));
            }
            int bass = prefs.getInt(EqualizerActivity.pref_bass_name, 0);
            if (bass > 0) {
                // Stored bass and virtualizer values are multiplied by 10 before use, and 0 leaves
                // the effect as created. Example: 50 becomes strength 500.
                eqHelper.setBassBoostStrength(bass * 10);
            }
            int virtualizer = prefs.getInt("virtu_pref", 0);
            if (virtualizer > 0) {
                eqHelper.setVirtualizerStrength(virtualizer * 10);
            }
        } catch (Exception e) {
            // A failed restore keeps the helper, just without the saved settings.
            e.printStackTrace();
        }
    }

    public synchronized void releaseEqualizerHelper() {
        if (eqHelper != null) {
            eqHelper.releaseAudioFXResources();
            eqHelper = null;
        }
        // Effects count as off once released, whatever setEnableAllEffects set.
        effectsEnabled = false;
    }

    public synchronized void setEnableAllEffects(boolean enabled) {
        if (eqHelper != null) {
            eqHelper.setEnableAllEffects(enabled);
            // Without a helper the call is ignored and effectsEnabled stays as it was.
            effectsEnabled = enabled;
        }
    }

    public synchronized boolean getEqEnabled() {
        return eqHelper != null && effectsEnabled;
    }

    public synchronized boolean isEqualizerHelperNull() {
        return eqHelper == null;
    }

    public synchronized boolean isEqNull() {
        return eq() == null;
    }

    public synchronized boolean isVirtualizerNull() {
        return eqHelper == null || eqHelper.isVirtualizerNull();
    }

    public synchronized boolean isBassSupported() {
        return eqHelper != null && eqHelper.isBassBoostSupported();
    }

    private Equalizer eq() {
        return eqHelper == null ? null : eqHelper.getEq();
    }

    public synchronized int getNumberOfBands() {
        return eq() == null ? 0 : eq().getNumberOfBands();
    }

    public synchronized int getNumberOfPresets() {
        return eq() == null ? 0 : eq().getNumberOfPresets();
    }

    public synchronized int[] getBandLevelRange() {
        if (eq() == null) {
            // Without an equalizer the range is [0, 0].
            return new int[2];
        }
        short[] range = eq().getBandLevelRange();
        // Widens the platform's millibel shorts to ints.
        return new int[]{range[0], range[1]};
    }

    public synchronized int getBandLevel(int band) {
        return eq() == null ? 0 : eq().getBandLevel((short) band);
    }

    public synchronized void setBandLevel(int band, int level) {
        if (eqHelper != null) {
            // Values are narrowed to short for the effect API, so ints outside the short range
            // wrap.
            eqHelper.setBandLevel((short) band, (short) level);
        }
    }

    public synchronized int getCenterFreq(int band) {
        return eqHelper == null ? 0 : eqHelper.getCenterFreq(band);
    }

    public synchronized String getPresetName(int preset) {
        return eqHelper == null ? "---" : eqHelper.getPresetName(preset);
    }

    public synchronized void usePreset(int preset) {
        if (eqHelper != null) {
            eqHelper.usePreset(preset);
        }
    }

    public synchronized void setBassBoostStrength(int strength) {
        if (eqHelper != null) {
            eqHelper.setBassBoostStrength(strength);
        }
    }

    public synchronized void setVirtualizerStrength(int strength) {
        if (eqHelper != null) {
            eqHelper.setVirtualizerStrength(strength);
        }
    }

    public synchronized void setReverbPreset(int preset) {
        if (eqHelper != null) {
            eqHelper.setReverbPreset(preset);
            attachReverb();
        }
    }

    /** The reverb is an auxiliary effect: the player sends to it by id. */
    private void attachReverb() {
        int id = eqHelper == null ? -1 : eqHelper.getReverbId();
        if (id != -1 && prepared) {
            // Send level 1.0 routes the full signal to the reverb.
            player.attachAuxEffect(id);
            player.setAuxEffectSendLevel(1.0f);
        }
    }

    // ---- cast ----

    /**
     * Starts casting to the current cast session's receiver (MainActivity calls this when a session
     * connects): the track is served over HTTP and loaded on the receiver, and the local player
     * goes on muted, keeping the position and moving through the queue. The transport calls go
     * to the receiver too. Without a session, casting ends.
     */
    public synchronized void initCast() {
        RemoteMediaClient client = null;
        try {
            // The cast context and its state listener are set up once and kept until onDestroy.
            if (castContext == null) {
                castContext = CastContext.getSharedInstance(getApplicationContext());
                castContext.addCastStateListener(castStateListener);
            }
            CastSession session = castContext.getSessionManager().getCurrentCastSession();
            client = session == null ? null : session.getRemoteMediaClient();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (client == null) {
            // Also covers a lost session: any server left is stopped and the player unmuted.
            endCast();
            return;
        }
        if (castServer == null) {
            // Port 0 lets the server take a free port; the host comes from castHost.
            CastServer server = new CastServer(castHost(), 0);
            try {
                server.start();
            } catch (IOException e) {
                e.printStackTrace();
                // If the server cannot start, casting ends and castServer stays null.
                endCast();
                return;
            }
            castServer = server;
        }
        // Set before castLoad, which returns early while castClient is null.
        castClient = client;
        castLoad();
        EventBus.getDefault().post(CAST_CONNECTED);
    }

    public synchronized boolean isCastConnected() {
        return castClient != null;
    }

    /** Stops the server, unmutes the local player but pauses it, and posts CAST_NOT_CONNECTED. */
    private void endCast() {
        // castClient is cleared before pause below, so the pause is not sent to the receiver.
        boolean wasCasting = castClient != null;
        castClient = null;
        if (castServer != null) {
            castServer.stop();
            castServer = null;
        }
        // The local player is unmuted in every case, undoing castLoad's mute.
        player.setVolume(1f, 1f);
        if (wasCasting) {
            // The sound does not move to this device's speaker by itself.
            pause();
        }
        // Posted even when no cast was running, as when initCast finds no session.
        EventBus.getDefault().post(CAST_NOT_CONNECTED);
    }

    /** While casting, loads the current track on the receiver at the local position and state. */
    private void castLoad() {
        if (castClient == null || castServer == null) {
            return;
        }
        // Nothing loaded locally: the receiver is paused rather than sent a stale track.
        if (path == null || !prepared) {
            castClient.pause();
            return;
        }
        // The local player keeps running silently to drive position, completion and queue moves.
        player.setVolume(0f, 0f);
        // A stream (openFile with an http URL) is handed over as it is; a file is served here.
        String url = path.startsWith("http://") || path.startsWith("https://") ? path
                : castServer.publish(audioId, new File(path));
        // CastServer derives the mime type from the path.
        castClient.load(url, CastServer.mimeTypeOf(path));
        // The receiver starts where the local player is; a track just prepared is at 0 and needs
        // no seek.
        long pos = player.getCurrentPosition();
        if (pos > 0) {
            castClient.seek(pos);
        }
        if (!player.isPlaying()) {
            castClient.pause();
        }
    }

    private String castHost() {
        // Read through getAll so a value of any stored type works; it is converted with toString
        // and trimmed.
        Object value = prefs.getAll().get(KEY_CAST_HOST);
        String host = value == null ? "" : value.toString().trim();
        if (host.length() > 0) {
            return host;
        }
        try {
            // Returns the first IPv4 address of the first interface that is up and not loopback,
            // in the order NetworkInterface reports them.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No such address, or the lookup failed: the loopback address is used.
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    // ---- sleep timer and shake ----

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Both keys written in one apply give two callbacks; each re-arm first removes the earlier
        // callback, so only one stays posted. The track flag alone triggers nothing, since the
        // Runnable reads it when it fires.
        if (abyutils.time_out.equals(key) || abyutils.timeout_enabled.equals(key)) {
            armSleepTimer();
        } else if (abyutils.SHAKE_TOGGLE.equals(key)) {
            updateShake();
        }
    }

    /**
     * While timeout_enabled is on, the timer ends at time_oute (System.currentTimeMillis() ms, as
     * Fragment_timer stores it); timeout_based_track lets the playing track finish first.
     */
    private void armSleepTimer() {
        // Any earlier timer and any pending track-end stop are dropped before re-arming.
        handler.removeCallbacks(sleepTimer);
        stopAtTrackEnd = false;
        if (prefs.getBoolean(abyutils.timeout_enabled, false)) {
            // Example: an end 5 minutes ahead posts the callback with 300000 ms. An unset or
            // non-numeric end reads as 0, so left is negative and the callback runs at once.
            long left = number(abyutils.time_out, 0) - System.currentTimeMillis();
            handler.postDelayed(sleepTimer, Math.max(0, left));
        }
    }

    private void endSleepTimer() {
        stopAtTrackEnd = false;
        // The listener then runs armSleepTimer, which finds the timer off and posts nothing.
        prefs.edit().putBoolean(abyutils.timeout_enabled, false).apply();
    }

    private long number(String key, long fallback) {
        Object value = prefs.getAll().get(key);
        // Accepts any stored number type, so a value saved as int or long both work; anything else
        // gives the fallback.
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    private void updateShake() {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return;
        }
        // Unregistered first so a toggle never leaves two registrations.
        sensorManager.unregisterListener(this);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null && prefs.getBoolean(abyutils.SHAKE_TOGGLE, false)) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * A shake is acceleration beyond gravity of more than shake_force / 10 m/s^2 (default 100).
     * key_shake: "prev" previous track, "playpause" play/pause, anything else ("next") next track.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Magnitude minus gravity, times 10. Example: a reading of 19.8 m/s^2 gives (19.8 -
        // 9.80665) * 10, about 99.9, below the default 100.
        double force = (Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH) * 10;
        long now = SystemClock.elapsedRealtime();
        // Readings at or below the threshold, or within SHAKE_GAP_MS of the last accepted shake,
        // are ignored.
        if (force <= number(abyutils.SHAKE_THRESHOLD, 100) || now - lastShake < SHAKE_GAP_MS) {
            return;
        }
        lastShake = now;
        // String.valueOf turns an unset key into "null", which falls to the next-track branch.
        String action = String.valueOf(prefs.getAll().get(abyutils.shake));
        if (action.startsWith("prev")) {
            // The new track plays only if something was playing.
            prev(playing);
        } else if (action.contains("pause")) {
            togglePause();
        } else {
            next(playing);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** The binder; each call goes to the service. */
    private class ServiceStub extends IMediaPlaybackService.Stub {
        /**
         * Calls go through the service's public methods, which take its lock where they touch
         * shared state.
         */
        private final MediaPlaybackService service = MediaPlaybackService.this;

        public void openFile(String path) { service.openFile(path); }
        public void open(long[] list, int position) { service.open(list, position); }
        public void play() { service.play(); }
        public void pause() { service.pause(); }
        public void stop() { service.stop(); }
        public void next(boolean play) { service.next(play); }
        public void prev(boolean play) { service.prev(play); }
        public long seek(long pos) { return service.seek(pos); }
        public long position() { return service.position(); }
        public long duration() { return service.duration(); }
        public boolean isPlaying() { return service.isPlaying(); }
        public String getTrackName() { return service.getTrackName(); }
        public String getAlbumName() { return service.getAlbumName(); }
        public String getArtistName() { return service.getArtistName(); }
        public long getAlbumId() { return service.getAlbumId(); }
        public long getArtistId() { return service.getArtistId(); }
        public long getAudioId() { return service.getAudioId(); }
        public long getSongIdByPos(int position) { return service.getSongIdByPos(position); }
        public String getPath() { return service.getPath(); }
        public int getAudioSessionId() { return service.getAudioSessionId(); }
        public int getMediaMountedCount() { return service.getMediaMountedCount(); }
        public void refreshSongDetail() { service.refreshSongDetail(); }
        public long[] getQueue() { return service.getQueue(); }
        public int getQueuePosition() { return service.getQueuePosition(); }
        public int getQueueSize() { return service.getQueueSize(); }
        public void setQueuePosition(int index, boolean play) { service.setQueuePosition(index, play); }
        public void enqueue(long[] list, int action) { service.enqueue(list, action); }
        public void moveQueueItem(int from, int to) { service.moveQueueItem(from, to); }
        public int removeTracks(int first, int last) { return service.removeTracks(first, last); }
        public int removeTrack(long id) { return service.removeTrack(id); }
        public int removeTracksByIds(long[] ids) { return service.removeTracksByIds(ids); }
        public int getRepeatMode() { return service.getRepeatMode(); }
        public void setRepeatMode(int mode) { service.setRepeatMode(mode); }
        public int getShuffleMode() { return service.getShuffleMode(); }
        public void setShuffleMode(int mode) { service.setShuffleMode(mode); }
        public void initEqualizerHelper() { service.initEqualizerHelper(); }
        public void releaseEqualizerHelper() { service.releaseEqualizerHelper(); }
        public boolean isEqNull() { return service.isEqNull(); }
        public boolean isEqualizerHelperNull() { return service.isEqualizerHelperNull(); }
        public boolean isVirtualizerNull() { return service.isVirtualizerNull(); }
        public boolean isBassSupported() { return service.isBassSupported(); }
        public void setEnableAllEffects(boolean enabled) { service.setEnableAllEffects(enabled); }
        public boolean getEqEnabled() { return service.getEqEnabled(); }
        public int getNumberOfBands() { return service.getNumberOfBands(); }
        public int getNumberOfPresets() { return service.getNumberOfPresets(); }
        public int[] getBandLevelRange() { return service.getBandLevelRange(); }
        public int getBandLevel(int band) { return service.getBandLevel(band); }
        public void setBandLevel(int band, int level) { service.setBandLevel(band, level); }
        public int getCenterFreq(int band) { return service.getCenterFreq(band); }
        public String getPresetName(int preset) { return service.getPresetName(preset); }
        public void usePreset(int preset) { service.usePreset(preset); }
        public void setBassBoostStrength(int strength) { service.setBassBoostStrength(strength); }
        public void setVirtualizerStrength(int strength) { service.setVirtualizerStrength(strength); }
        public void setReverbPreset(int preset) { service.setReverbPreset(preset); }
        public void initCast() { service.initCast(); }
        public boolean isCastConnected() { return service.isCastConnected(); }
    }
}
