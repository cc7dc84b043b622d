/*
 * Robolectric tests of the sleep timer: setUp queues three scanned 50-second tracks, starts
 * MainActivity and plays the first track, and each test sets or cancels the timer through the
 * drawer's dialog. The main looper is then advanced in whole seconds to check when playback stops,
 * in which queue position, and whether the timeout_enabled preference is cleared.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.Taps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer, set from the drawer, stopping the playback service. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    private ActivityController<MainActivity> main;
    private IMediaPlaybackService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) files[i] = MadeTracks.track("T" + i).seconds(50).make();
        MediaHost.grantPermissions();
        MediaHost.setUpAndScan();
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) ids[i] = MediaHost.idOf(files[i]);
        main = AppRun.startMain();
        prefs = PreferenceManager.getDefaultSharedPreferences(main.get());
        service = SangeethaSahayika.sService;
        service.open(ids, 0); // three tracks of 50 s, playing the first
        assertTrue(service.isPlaying());
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /**
     * Advances in whole seconds, unlike the millisecond steps of the other helpers.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    /** Opens the timer from the drawer (item 5). */
    private AlertDialog openTimer() {
        Taps.drawer(main.get(), 5);
        // The dialog the drawer item just showed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // 100 ms of looper time lets the button's work run.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    private void setTimer(int minutes, boolean untilTrackEnd) {
        AlertDialog dialog = openTimer();
        ((SeekBar) dialog.findViewById(R.id.seek_timer)).setProgress(minutes - 1);
        CheckBox track = dialog.findViewById(R.id.chk_timer_track);
        // Clicks only when the box differs, so it always ends in the wanted state.
        if (track.isChecked() != untilTrackEnd) track.performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A timer that was set is recorded as enabled.
        assertTrue(prefs.getBoolean("timeout_enabled", false));
    }

    @Test
    public void timeUpStopsPlayback() throws Exception {
        setTimer(1, false);
        idle(59);
        assertTrue(service.isPlaying());
        // The timer fires between 59 and 61 s; the first track ends at 50 s, so playback stops in
        // the second track.
        idle(2);
        assertFalse(service.isPlaying());
        assertEquals("stopped in the second track", 1, service.getQueuePosition());
        // Firing clears the enabled flag.
        assertFalse(prefs.getBoolean("timeout_enabled", true));
        // A further minute shows nothing starts playback again.
        idle(60);
        assertFalse(service.isPlaying());
    }

    @Test
    public void trackBasedTimerStopsAtTheEndOfTheTrackPlayingWhenTimeIsUp() throws Exception {
        setTimer(1, true);
        // The time is up at 60 s, but the second track, playing from 50 to 100 s, goes on.
        idle(61);
        assertTrue("the second track plays on", service.isPlaying());
        assertEquals(1, service.getQueuePosition());
        idle(37);
        assertTrue(service.isPlaying());
        // At 98 s it still plays and by 101 s it has stopped, once the second track ended at 100
        // s.
        idle(3);
        assertFalse(service.isPlaying());
        assertEquals("no third track", 1, service.getQueuePosition());
        assertFalse(prefs.getBoolean("timeout_enabled", true));
    }

    @Test
    public void cancelledTimerLetsPlaybackGoOn() throws Exception {
        setTimer(1, false);
        // The neutral button cancels the running timer.
        press(openTimer(), DialogInterface.BUTTON_NEUTRAL); // Stop timer
        assertFalse(prefs.getBoolean("timeout_enabled", true));
        idle(61);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getQueuePosition());
    }
}
