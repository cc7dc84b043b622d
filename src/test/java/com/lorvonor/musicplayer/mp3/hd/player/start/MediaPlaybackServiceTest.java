/*
 * Drives the playback service directly. setUp makes four silent tracks, scans them into the store,
 * binds the service and wraps its binder in the AIDL interface, then registers a subscriber that
 * records the String events posted on the default EventBus. Tests call the interface as the
 * screens do and advance the main looper's clock with idle; that clock moves the playback
 * position, so a 1 s track ends after idle(1000). Event order is checked against the three action
 * strings, and the record is cleared before each step whose events are checked.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.Intent;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A queue of made tracks played through the service's binder, as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackServiceTest {
    /**
     * The String events the service posts when the track, the play state or the queue changes;
     * they are compared by value.
     */
    private static final String META = "com.android.music.metachanged_aby";
    private static final String STATE = "com.android.music.playstatechanged_aby";
    private static final String QUEUE = "com.android.music.queuechanged";

    /**
     * EventBus subscriber that keeps each String event in arrival order; it is unregistered in
     * tearDown so it does not outlive the test.
     */
    public static class Events {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void on(String event) {
            got.add(event);
        }
    }

    private final Events events = new Events();
    private MediaPlaybackService service;
    private IMediaPlaybackService s;
    private File fileA;
    /** A is 2 s long, by Ann on First; B, C and D are 1 s long. */
    private long a, b, c, d;

    @Before
    public void setUp() {
        fileA = MadeTracks.track("A").artist("Ann").album("First").seconds(2).make();
        File fb = MadeTracks.track("B").seconds(1).make();
        File fc = MadeTracks.track("C").seconds(1).make();
        File fd = MadeTracks.track("D").seconds(1).make();
        MediaHost.setUpAndScan();
        a = MediaHost.idOf(fileA);
        b = MediaHost.idOf(fb);
        c = MediaHost.idOf(fc);
        d = MediaHost.idOf(fd);
        service = AppRun.bindableService();
        // For a local binder asInterface returns the service's own stub, so calls run on this
        // thread without parceling.
        s = IMediaPlaybackService.Stub.asInterface(service.onBind(new Intent()));
        // Registered after binding, so events from setUp's binding are not recorded.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due in that time.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playPauseSeekNextAndPrevPostTheirEvents() throws Exception {
        s.open(new long[]{a, b, c}, 0);
        // open posts the queue change first, then the track change, then the play state change.
        assertEquals(Arrays.asList(QUEUE, META, STATE), events.got);
        assertTrue(s.isPlaying());
        assertEquals("A", s.getTrackName());
        assertEquals("Ann", s.getArtistName());
        assertEquals("First", s.getAlbumName());
        assertEquals(fileA.getPath(), s.getPath());
        idle(500);
        // 500 ms of looper time moves a playing track 500 ms on.
        assertEquals(500, s.position());

        events.got.clear();
        s.pause();
        idle(500);
        assertFalse(s.isPlaying());
        // While paused, the position stays at 500 as the clock moves.
        assertEquals(500, s.position());
        s.play();
        // pause and play each post one state change.
        assertEquals(Arrays.asList(STATE, STATE), events.got);
        assertTrue(s.isPlaying());
        s.seek(1500);
        // The seek shows only after the looper runs.
        idle(0);
        assertEquals(1500, s.position());

        events.got.clear();
        s.next(true);
        assertEquals(b, s.getAudioId());
        assertEquals(1, s.getQueuePosition());
        assertEquals(0, s.position());
        assertTrue(s.isPlaying());
        // next posts the track change alone, with no state change, as play goes on.
        assertEquals(Arrays.asList(META), events.got);
        s.prev(true);
        assertEquals(a, s.getAudioId());
        // From the first track prev goes round to the last, and next from the last to the first.
        s.prev(true);
        assertEquals(2, s.getQueuePosition());
        s.next(true);
        assertEquals(0, s.getQueuePosition());

        // Paused, next and prev move without starting.
        s.pause();
        s.next(false);
        // next(false) moves from 0 to 1 and stays paused.
        assertEquals(1, s.getQueuePosition());
        assertFalse(s.isPlaying());
    }

    @Test
    public void theEndOfATrackGoesOnByTheRepeatMode() throws Exception {
        // 0, off: on to the next track, and the end of the queue stops at the start of its last one.
        s.open(new long[]{b, c}, 0);
        // B is 1 s long, so 1100 ms passes its end and moves on to C.
        idle(1100);
        assertEquals(c, s.getAudioId());
        assertTrue(s.isPlaying());
        events.got.clear();
        idle(1100);
        assertEquals(c, s.getAudioId());
        assertFalse(s.isPlaying());
        // The end of C, the last track, leaves C current at 0 ms and paused, with one state
        // change.
        assertEquals(0, s.position());
        assertEquals(Arrays.asList(STATE), events.got);

        // 1, this track: it starts again.
        s.setRepeatMode(1);
        s.play();
        idle(1100);
        assertEquals(c, s.getAudioId());
        assertTrue(s.isPlaying());
        // C restarts at its end, so after 1100 ms it is about 100 ms in, under 200.
        assertTrue(s.position() < 200);

        // 2, all: the end of the queue goes round to its first track.
        s.setRepeatMode(2);
        // C is about 100 ms in, so 1000 ms more passes its end and goes round to B at index 0.
        idle(1000);
        assertEquals(b, s.getAudioId());
        assertEquals(0, s.getQueuePosition());
        assertTrue(s.isPlaying());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndPrevWalksBack() throws Exception {
        s.setShuffleMode(1);
        s.open(new long[]{b, c, d}, 0);
        List<Integer> order = new ArrayList<>();
        order.add(s.getQueuePosition());
        // Each 1 s step passes the end of a track and moves to the next shuffled position.
        for (int i = 0; i < 2; i++) {
            idle(1000);
            assertTrue(s.isPlaying());
            order.add(s.getQueuePosition());
        }
        // The three recorded positions cover 0, 1 and 2, so no track played twice in the round.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(order));

        // With repeat off the round ends once each track has played.
        idle(1000);
        assertFalse(s.isPlaying());
        // The round stops on its last track, which stays current.
        assertEquals((int) order.get(2), s.getQueuePosition());

        s.prev(true);
        // prev walks back through the order played, not the queue order.
        assertEquals((int) order.get(1), s.getQueuePosition());
        s.prev(true);
        assertEquals((int) order.get(0), s.getQueuePosition());

        // With repeat all a new round starts.
        s.setRepeatMode(2);
        // next after the round starts a new one, and three more seconds keep it playing.
        s.next(true);
        for (int i = 0; i < 3; i++) {
            idle(1000);
            assertTrue(s.isPlaying());
        }
    }

    @Test
    public void playNextAddToEndMoveAndRemoveKeepTheCurrentTrack() throws Exception {
        s.open(new long[]{a, b}, 0);
        events.got.clear();
        // Action 2 inserts right after the current entry: a stays at 0 and c goes to 1.
        s.enqueue(new long[]{c}, 2);
        assertArrayEquals(new long[]{a, c, b}, s.getQueue());
        assertEquals(Arrays.asList(QUEUE), events.got);
        // Action 3 appends to the end.
        s.enqueue(new long[]{c}, 3);
        long[] copy = s.getQueue();
        assertArrayEquals(new long[]{a, c, b, c}, copy);
        // getQueue hands out a copy: changing it leaves the service's queue as it was.
        copy[0] = d;
        assertEquals(a, s.getSongIdByPos(0));

        // Moving the current entry carries the position with it: a goes from 0 to 2.
        s.moveQueueItem(0, 2);
        assertArrayEquals(new long[]{c, b, a, c}, s.getQueue());
        assertEquals(2, s.getQueuePosition());
        // Moving c from 3 to 0 shifts a from 2 to 3.
        s.moveQueueItem(3, 0);
        assertArrayEquals(new long[]{c, c, b, a}, s.getQueue());
        assertEquals(3, s.getQueuePosition());
        // Moving c from 0 to the end gives c, b, a, c and puts a back at 2, still current.
        s.moveQueueItem(0, 3);
        assertEquals(2, s.getQueuePosition());
        assertEquals(a, s.getAudioId());

        // removeTrack takes every entry of the song.
        assertEquals(2, s.removeTrack(c));
        assertArrayEquals(new long[]{b, a}, s.getQueue());
        // Both c entries go, leaving b, a, and a stays current at its new index 1.
        assertEquals(1, s.getQueuePosition());
        assertTrue(s.isPlaying());

        // Removing the current entry plays the one that takes its place, or the first.
        s.enqueue(new long[]{d}, 3);
        // Removing index 1 alone takes a; d slides into index 1 and plays.
        assertEquals(1, s.removeTracks(1, 1));
        assertEquals(d, s.getAudioId());
        assertTrue(s.isPlaying());
        // The range 1 to 5 runs past the end yet removes the one entry there, d; with nothing
        // after it, play moves to the first entry, b.
        assertEquals(1, s.removeTracks(1, 5));
        assertEquals(b, s.getAudioId());
        assertEquals(0, s.getQueuePosition());

        events.got.clear();
        // Only b is still queued, so one entry is removed; a was removed earlier.
        assertEquals(1, s.removeTracksByIds(new long[]{a, b}));
        assertEquals(0, s.getQueueSize());
        assertEquals(-1, s.getAudioId());
        assertNull(s.getPath());
        assertFalse(s.isPlaying());
        assertEquals("<unknown>", s.getTrackName());
        // All three events are posted, checked without regard to order.
        assertTrue(events.got.containsAll(Arrays.asList(STATE, META, QUEUE)));

        // Into an empty queue, enqueue starts it.
        s.enqueue(new long[]{b}, 3);
        assertEquals(b, s.getAudioId());
        assertTrue(s.isPlaying());
    }

    @Test
    public void startCommandsTogglePauseAndSkip() throws Exception {
        s.open(new long[]{a, b, c}, 0);
        // A start intent without an action leaves playback as it was.
        service.onStartCommand(new Intent(), 0, 1);
        assertTrue(s.isPlaying());
        assertEquals(0, s.getQueuePosition());
        // The class constant and the togglepause string each toggle play.
        service.onStartCommand(new Intent(MediaPlaybackService.TOGGLEPAUSE_ACTION), 0, 2);
        assertFalse(s.isPlaying());
        service.onStartCommand(new Intent("com.android.music.musicservicecommand.togglepause"), 0, 3);
        assertTrue(s.isPlaying());
        // The next and previous command strings move the position as next and prev do.
        service.onStartCommand(new Intent("com.android.music.musicservicecommand.next"), 0, 4);
        assertEquals(1, s.getQueuePosition());
        service.onStartCommand(new Intent("com.android.music.musicservicecommand.previous"), 0, 5);
        assertEquals(0, s.getQueuePosition());
        assertTrue(s.isPlaying());
    }

    @Test
    public void aFileOutsideTheStorePlaysWithoutAQueueUnderItsFileName() throws Exception {
        // Written after setUp's scan, so the file has no store id.
        File loose = MadeTracks.writeSilentMp3(new File(MadeTracks.storage(), "Download/loose.mp3"), 1000);
        s.openFile(loose.getPath());
        assertTrue(s.isPlaying());
        // Played alone: the queue stays empty, the track name falls back to the file name, and
        // artist and album are <unknown>.
        assertEquals(0, s.getQueueSize());
        assertEquals("loose.mp3", s.getTrackName());
        assertEquals("<unknown>", s.getArtistName());
        assertEquals("<unknown>", s.getAlbumName());
        assertEquals(loose.getPath(), s.getPath());

        // A file of the store opens as a queue of one.
        s.openFile(fileA.getPath());
        assertArrayEquals(new long[]{a}, s.getQueue());
        assertEquals("A", s.getTrackName());
    }
}
