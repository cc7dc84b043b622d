/*
 * Robolectric tests of car mode, Act_vandi, over a queue of three 30-second tracks held by the
 * playback service. service is the AIDL interface over the binder that the bindable service
 * returns from onBind(null). Tests cover drawer item 4 refusing with a toast on an empty queue,
 * the playing song's details and counter, sideways swipes on the album art to change song,
 * vertical drags setting the music volume with a percentage dialog, the play button, and the queue
 * fragment. Touches are dispatched to the activity at window coordinates taken from centre().
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.sak.sakalam_queue_lite;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Car mode (Act_vandi) over the service's queue.
 */
@RunWith(RobolectricTestRunner.class)
public class CarModeTest {
    private long alpha, beta, gamma;
    private IMediaPlaybackService service;

    @Before
    public void setUp() {
        java.io.File a = MadeTracks.track("Alpha").artist("Ann").album("First").seconds(30).make();
        java.io.File b = MadeTracks.track("Beta").artist("Bob").album("Second").seconds(30).make();
        java.io.File g = MadeTracks.track("Gamma").artist("Gus").album("Third").seconds(30).make();
        MediaHost.grantPermissions();
        MediaHost.setUpAndScan();
        alpha = MediaHost.idOf(a);
        beta = MediaHost.idOf(b);
        gamma = MediaHost.idOf(g);
        // Tests call the service through the interface, the same way a bound client would.
        service = IMediaPlaybackService.Stub.asInterface(AppRun.bindableService().onBind(null));
    }

    @Test
    public void drawerOpensCarModeOnlyOnAQueue() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        // With nothing opened the queue is empty, so drawer item 4 starts no activity and shows
        // the emptyqu toast.
        main.onDrawerItemSelected(null, 4);
        idle(400);
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.emptyqu), ShadowToast.getTextOfLatestToast());

        // Once a queue is open the same drawer item starts Act_vandi.
        service.open(new long[]{alpha, beta}, 0);
        main.onDrawerItemSelected(null, 4);
        idle(400);
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Act_vandi.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void opensOnThePlayingSong() throws Exception {
        Act_vandi car = startCarMode(1);
        assertEquals("Beta", text(car, R.id.trackname));
        assertEquals("Bob", text(car, R.id.artistname));
        assertEquals("Second", text(car, R.id.albumname));
        // The counter is the 1-based position over the queue size: position 1 of 3 gives 2/3.
        assertEquals("2/3", text(car, R.id.txt_counter));
        // The duration is in milliseconds and makeTimeString takes seconds.
        assertEquals(SangeethaSahayika.makeTimeString(car, service.duration() / 1000), text(car, R.id.totaltime));
    }

    @Test
    public void sidewaysSwipeOnTheArtChangesSong() throws Exception {
        Act_vandi car = startCarMode(0);
        View art = car.findViewById(R.id.album);
        // Dragging left by 40% of the art's width moves to the next song, from position 0 to 1;
        // dragging right by 40% goes back to Alpha.
        swipe(car, art, -0.4f, 0);
        assertEquals(1, service.getQueuePosition());
        assertEquals("Beta", text(car, R.id.trackname));
        swipe(car, art, 0.4f, 0);
        assertEquals(alpha, service.getAudioId());
        // A tap is no swipe.
        swipe(car, art, 0, 0);
        assertEquals(alpha, service.getAudioId());
    }

    @Test
    public void verticalDragSetsTheVolumeAndShowsItsPercentage() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 0 so the value after the drag depends only on the drag distance.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Act_vandi car = startCarMode(0);
        View art = car.findViewById(R.id.album);
        int screen = car.getResources().getDisplayMetrics().heightPixels;
        // A third of the screen height is the whole range: 0.215 of it is 64.5 %.
        long t = SystemClock.uptimeMillis();
        int[] c = centre(art);
        touch(car, t, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(car, t + 200, MotionEvent.ACTION_MOVE, c[0], c[1] - 0.215f * screen);
        // The cast drops the fraction of max * 0.645.
        assertEquals((int) (max * 0.645f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Dialog volume = ShadowDialog.getLatestDialog();
        assertTrue(volume.isShowing());
        // 64.5% is shown as 64%, so the percentage is truncated too.
        assertEquals("64%", ((TextView) volume.findViewById(R.id.tv_volume)).getText().toString());
        // After the up event the dialog closes, and the queue position staying at 0 shows a
        // vertical drag does not change song.
        touch(car, t + 400, MotionEvent.ACTION_UP, c[0], c[1] - 0.215f * screen);
        idle(100);
        assertFalse(volume.isShowing());
        assertEquals(0, service.getQueuePosition());
    }

    @Test
    public void playButtonPausesAndPlaysAndShowsTheState() throws Exception {
        Act_vandi car = startCarMode(0);
        View play = car.findViewById(R.id.btn_play);
        // The button's content description follows the state: pause while playing, play while
        // paused.
        assertEquals("pause", String.valueOf(play.getContentDescription()));
        play.performClick();
        idle(100);
        assertFalse(service.isPlaying());
        assertEquals("play", String.valueOf(play.getContentDescription()));
        play.performClick();
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals("pause", String.valueOf(play.getContentDescription()));
    }

    @Test
    public void queueButtonListsTheQueueAndATappedRowPlays() throws Exception {
        Act_vandi car = startCarMode(0);
        car.findViewById(R.id.btn_queue).performClick();
        idle(100);
        Fragment queue = car.getSupportFragmentManager().findFragmentById(R.id.content_holder);
        assertTrue(queue instanceof sakalam_queue_lite);
        // The queue fragment goes into content_holder and is on the back stack under playlistfrag.
        assertEquals("playlistfrag", car.getSupportFragmentManager().getBackStackEntryAt(0).getName());
        ListView list = (ListView) queue.getView();
        assertEquals(3, list.getAdapter().getCount());
        // Tapping row 2 plays Gamma and the car screen's track name follows.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        idle(100);
        assertEquals(gamma, service.getAudioId());
        assertTrue(service.isPlaying());
        assertEquals("Gamma", text(car, R.id.trackname));
    }

    // ---------------------------------------------------------------------------------------

    /** Car mode over a playing queue of the three songs, started without the main screen. */
    private Act_vandi startCarMode(int position) throws Exception {
        // The queue is opened and played directly, so Act_vandi starts without the main screen.
        service.open(new long[]{alpha, beta, gamma}, position);
        service.play();
        Act_vandi car = Robolectric.buildActivity(Act_vandi.class).setup().get();
        idle(200);
        return car;
    }

    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private static String text(Act_vandi car, int id) {
        return ((TextView) car.findViewById(id)).getText().toString();
    }

    private static int[] centre(View v) {
        int[] at = new int[2];
        // Window coordinates are used because the events are dispatched to the activity, not to
        // the view.
        v.getLocationInWindow(at);
        return new int[]{at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
    }

    /** A quick drag across the view by these fractions of its width and height, then release. */
    private static void swipe(Act_vandi car, View v, float dx, float dy) {
        int[] c = centre(v);
        // The target is the centre plus the fractions of the size: width 400 and dx -0.4 put x 160
        // left of the centre.
        float x = c[0] + dx * v.getWidth(), y = c[1] + dy * v.getHeight();
        long t = SystemClock.uptimeMillis();
        touch(car, t, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // Four moves at 20 ms steps then an up at t+100 keep the drag quick; the idle afterwards
        // lets the song change show.
        for (int i = 1; i <= 4; i++) {
            touch(car, t + 20 * i, MotionEvent.ACTION_MOVE, c[0] + (x - c[0]) * i / 4, c[1] + (y - c[1]) * i / 4);
        }
        touch(car, t + 100, MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    private static void touch(Act_vandi car, long time, int action, float x, float y) {
        // Down time and event time are both time; the event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        car.dispatchTouchEvent(e);
        e.recycle();
    }
}
