/*
 * Robolectric tests that open the settings screen from MainActivity's toolbar menu, tap one
 * setting's row, and then check the place where the app acts on that setting: the equalizer menu
 * item, the theme after a restart, the library's tab order, music broadcasts, shake gestures and
 * the sleep timer's length. setUp makes two 30-second tracks, scans them, registers a shadow
 * accelerometer and starts MainActivity, then keeps the playback service the tests drive. The
 * helpers run posted work by advancing the main looper's clock instead of sleeping. Settings are
 * read back straight from the default SharedPreferences the screen writes to.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.adapter.LibraryOrderAdapter;
import com.lorvonor.musicplayer.mp3.hd.player.equalizer.EqualizerActivity;
import com.lorvonor.musicplayer.mp3.hd.player.extras.CircularSeekBar;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppScreen;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MediaHost;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.Taps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each setting of the settings screen taken up where the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Every MainActivity controller a test starts, including the one the black theme test starts
     * again, so tearDown can take each one down.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    /**
     * A shadow sensor registered in setUp; shake() sends its readings to whatever listeners the
     * app has registered.
     */
    private Sensor accelerometer;
    private MainActivity main;
    private IMediaPlaybackService service;
    /**
     * Media store ids of tracks A and B, looked up once both files have been scanned.
     */
    private long a, b;

    @Before
    public void setUp() {
        File fa = MadeTracks.track("A").artist("Ann").album("First").seconds(30).make();
        File fb = MadeTracks.track("B").artist("Bob").album("Second").seconds(30).make();
        MediaHost.grantPermissions();
        MediaHost.setUpAndScan();
        a = MediaHost.idOf(fa);
        b = MediaHost.idOf(fb);
        // Added before the activity starts, so the sensor already exists whenever the app looks
        // one up during start.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        started.add(AppRun.startMain());
        main = started.get(0).get();
        // Read only after the activity has started; each test uses this same service instance to
        // play and to check playback.
        service = SangeethaSahayika.sService;
    }

    @After
    public void tearDown() {
        // Controllers are taken down in start order, each going through pause, stop and destroy as
        // the lifecycle requires.
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due, so
        // delayed posts run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Opens the settings from the toolbar's menu. */
    private void openSettings() {
        // clickMenuItem returns false when the menu holds no such item, so a missing settings
        // entry fails here and not later.
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
        idle(100);
        // tapSetting finds its list inside this fragment, so it must be the settings fragment that
        // is on screen.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container_body) instanceof PreferencesActivity.PrefsFragment);
    }

    /** Taps the settings row of this key. */
    private void tapSetting(String key) {
        // The rows come from the framework list inside the fragment's view.
        ListView list = main.getFragmentManager().findFragmentById(R.id.container_body).getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are checked in order and the first Preference with a matching key is clicked; a
            // key with no row fails the test through the AssertionError below.
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // getView builds a row view for the clicked position, since performItemClick needs
                // a view to pass on.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                idle(100);
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    private static Dialog dialog() {
        // The most recently shown dialog, whatever class created it.
        return ShadowDialog.getLatestDialog();
    }

    private static void press(int whichButton) {
        Dialog d = dialog();
        // Settings dialogs may be framework or support AlertDialogs, so the cast picks the
        // matching getButton; any other Dialog type throws ClassCastException.
        Button button = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(whichButton)
                : ((android.support.v7.app.AlertDialog) d).getButton(whichButton);
        button.performClick();
        idle(100);
    }

    private String startedActivity() {
        // Takes the next queued started intent from main, so each call consumes one; with none
        // queued this throws a NullPointerException.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void systemEqualizerSettingOffersTheSystemPanelFirst() throws Exception {
        String key = main.getString(R.string.key_systemeq);
        openSettings();
        tapSetting(key);
        // The row is a toggle, so one tap turns the stored boolean from off to on.
        assertTrue(prefs.getBoolean(key, false));

        // No effects panel on this phone: the app's own equalizer.
        shadowOf(main).clearNextStartedActivities();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_equalizer));
        assertEquals(EqualizerActivity.class.getName(), startedActivity());

        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.musicfx";
        info.activityInfo.name = "com.android.musicfx.ControlPanelPicker";
        // Registers a resolver entry for the effects panel action, so the app now finds an
        // activity that can show it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(panel, info);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_equalizer));
        // The panel is started for a result; its intent carries the service's audio session and
        // the app's package.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, opened.intent.getAction());
        assertEquals(service.getAudioSessionId(), opened.intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        assertEquals(main.getPackageName(), opened.intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME));

        // Turned off, the app's own equalizer opens even with the panel there.
        tapSetting(key);
        shadowOf(main).clearNextStartedActivities();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_equalizer));
        assertEquals(EqualizerActivity.class.getName(), startedActivity());
    }

    @Test
    public void blackThemeSettingStartsTheScreenAgainInTheBlackTheme() {
        assertNotEquals(R.style.BlackTheme, (int) shadowOf(main).callGetThemeResId());
        openSettings();
        tapSetting("key_blk_thme");
        assertTrue(prefs.getBoolean("key_blk_thme", false));
        // Turning the theme on finishes the activity and starts MainActivity again, so the new
        // theme applies from creation.
        assertTrue(main.isFinishing());
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // The restart intent is built into a second activity, which is added to started so
        // tearDown destroys it too.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, again).setup();
        started.add(second);
        assertEquals(R.style.BlackTheme, (int) shadowOf(second.get()).callGetThemeResId());
    }

    /** The library's tab titles, in order. */
    private List<String> tabs() {
        // The first child of the sliding tabs view is the strip holding one TextView per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        return titles;
    }

    /** Drags row from by its handle down to row to, a finger's move at a time. */
    private static void drag(RecyclerView rv, int from, int to) {
        // getChildAt takes a laid-out child index, which matches the adapter position only while
        // the list is not scrolled.
        View row = rv.getChildAt(from);
        View handle = row.findViewById(R.id.img);
        // The handle's centre in the RecyclerView's frame: the row's offset plus the handle's
        // offset within the row.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A row swaps with the next once the dragged row's bottom passes the next one's.
        float end = y + (to - from + 0.5f) * row.getHeight();
        // The finger moves in quarter-row steps; from 0 to 2 with 100 px rows, end is y + 250,
        // reached in eleven moves 25 px apart, each followed by 20 ms of looper time.
        for (float at = y; at <= end; at += row.getHeight() / 4f) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, at, 0));
            idle(20);
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, end, 0));
        // Half a second lets the drop settle before the rows are read.
        idle(500);
    }

    @Test
    public void libraryTabOrderSettingReordersTheLibrarysTabs() {
        List<String> all = Arrays.asList("Albums", "Artists", "Songs", "Folders", "Videos", "Recently added", "Genres", "Mini tracks");
        assertEquals(all, tabs());
        openSettings();
        tapSetting("key_dragordr3");
        RecyclerView rv = AppScreen.find(dialog().getWindow().getDecorView(), RecyclerView.class);
        // One row per tab, hidden tabs included.
        assertEquals(8, rv.getAdapter().getItemCount());
        // Albums dragged below Artists and Songs gives the order Artists, Songs, Albums.
        drag(rv, 0, 2);
        ((SwitchCompat) rv.getChildAt(4).findViewById(R.id.switch_on_off)).performClick(); // Videos off
        assertEquals(Arrays.asList("Artists", "Songs", "Albums", "Folders", "Videos"),
                AppScreen.rows(rv).subList(0, 5));
        press(DialogInterface.BUTTON_POSITIVE);
        // As the values here show, each entry is ten times the tab's place in the default list
        // plus 1 if shown or 0 if hidden: Albums, place 0 and on, is 1; Videos, place 4 and off,
        // is 40.
        assertEquals("11,21,1,31,40,51,61,71", prefs.getString("key_dragordr3", null));

        // Back from the settings: the library is made anew, in the new order.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Half a second lets the library be rebuilt before its tabs are read.
        idle(500);
        // Videos is switched off, so it is left out of the tabs.
        assertEquals(Arrays.asList("Artists", "Songs", "Albums", "Folders", "Recently added", "Genres", "Mini tracks"), tabs());
        // Only the library is left on screen: the settings are gone from under it.
        ViewGroup body = main.findViewById(R.id.container_body);
        // A single child and no fragment in container_body mean the settings screen was removed
        // and not just covered.
        assertEquals(1, body.getChildCount());
        assertEquals(null, main.getFragmentManager().findFragmentById(R.id.container_body));
    }

    /** The switch of each row on screen of the tab order list, in order. */
    private static List<Boolean> switches(RecyclerView rv) {
        // Reads only rows that are laid out, in child order.
        List<Boolean> on = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            on.add(((SwitchCompat) rv.getChildAt(i).findViewById(R.id.switch_on_off)).isChecked());
        }
        return on;
    }

    @Test
    public void libraryTabOrderSwitchesStayWithTheirTabsWhenRowsMoveOrAreBoundAgain() {
        // A stored order with Videos switched off.
        prefs.edit().putString("key_dragordr3", "1,11,21,31,40,51,61,71").commit();
        openSettings();
        tapSetting("key_dragordr3");
        RecyclerView rv = AppScreen.find(dialog().getWindow().getDecorView(), RecyclerView.class);
        LibraryOrderAdapter adapter = (LibraryOrderAdapter) rv.getAdapter();
        // Albums' row bound to Videos (off) and back, as a recycled row is: no tab is switched.
        LibraryOrderAdapter.ViewHolder row = (LibraryOrderAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(0);
        // Binding the row to Videos (off) and back sets its switch from code; the stored values
        // must not change, so such a bind is not taken as the user switching a tab.
        adapter.onBindViewHolder(row, 4);
        adapter.onBindViewHolder(row, 0);
        assertArrayEquals(new int[]{1, 11, 21, 31, 40, 51, 61, 71}, adapter.getValues());

        // Videos moved up under Albums, as a drag moves it, and switched on before its row is bound again.
        adapter.onItemMove(4, 1);
        idle(100);
        ((SwitchCompat) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.switch_on_off)).performClick();
        // Videos is at position 1 and now on, so 40 becomes 41 there.
        assertArrayEquals(new int[]{1, 41, 11, 21, 31, 51, 61, 71}, adapter.getValues());
        // Every row is bound again, so each switch must be set from its own tab's value.
        adapter.notifyDataSetChanged();
        idle(100);
        assertEquals(Arrays.asList("Albums", "Videos", "Artists", "Songs", "Folders"), AppScreen.titles(rv).subList(0, 5));
        assertEquals(Arrays.asList(true, true, true, true, true), switches(rv).subList(0, 5));
    }

    /** The com.android.music broadcasts sent so far, cleared. */
    private List<Intent> musicBroadcasts() {
        // Keeps only broadcasts whose action is exactly com.android.music.metachanged or
        // com.android.music.playstatechanged.
        List<Intent> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction() != null && i.getAction().matches("com\\.android\\.music\\.(metachanged|playstatechanged)")) sent.add(i);
        }
        // Clearing means each call sees only broadcasts sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void scrobbleAndBroadcastSettingsSendTheStandardBroadcastsWithTheTrack() throws Exception {
        // Queues A and B and starts at A.
        service.open(new long[]{a, b}, 0);
        idle(100);
        assertTrue("none while both are off", musicBroadcasts().isEmpty());

        openSettings();
        tapSetting("key_scrobble");
        // With only scrobbling on, skipping to B sends a single broadcast, metachanged, with B's
        // tags and id.
        service.next(true);
        List<Intent> sent = musicBroadcasts();
        assertEquals(1, sent.size());
        Intent meta = sent.get(0);
        assertEquals("com.android.music.metachanged", meta.getAction());
        assertEquals("Bob", meta.getStringExtra("artist"));
        assertEquals("Second", meta.getStringExtra("album"));
        assertEquals("B", meta.getStringExtra("track"));
        assertEquals(b, meta.getLongExtra("id", -1));

        tapSetting("key_scrobble");
        // Scrobbling off and broadcasting on, so pausing sends a single playstatechanged.
        tapSetting("key_broadcast");
        assertFalse(prefs.getBoolean("key_scrobble", true));
        service.pause();
        sent = musicBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("com.android.music.playstatechanged", sent.get(0).getAction());
        assertEquals("B", sent.get(0).getStringExtra("track"));
        assertEquals(b, sent.get(0).getLongExtra("id", -1));
        assertFalse(sent.get(0).getBooleanExtra("playing", true));
    }

    /** Shakes the phone: the accelerometer reads gravity plus extra m/s^2 upwards. */
    private void shake(float extra) {
        // One reading with x and y at zero and z at gravity plus extra, stamped with the current
        // time.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{0, 0, SensorManager.GRAVITY_EARTH + extra})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle(1500); // shakes closer than a second count once
    }

    @Test
    public void shakeStrongerThanTheSetForceDoesTheChosenActionWhileOn() throws Exception {
        service.open(new long[]{a, b}, 0);
        openSettings();
        tapSetting("key_shake_toggle");
        tapSetting("key_shake");
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0); // Next track
        idle(100);
        assertEquals("next", prefs.getString("key_shake", null));
        tapSetting("shake_force");
        SeekBar seek = dialog().findViewById(R.id.pref_seek);
        // The bar's track width between its paddings; the touch lands 40 % of the way along it.
        int available = seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight();
        Taps.touch(seek, seek.getPaddingLeft() + available * 0.4f, seek.getHeight() / 2f);
        press(DialogInterface.BUTTON_POSITIVE);
        int force = prefs.getInt("shake_force", 0);
        // A touch at 40 % must give a force between 50 and 70.
        assertTrue("force set below the default of 100: " + force, force >= 50 && force <= 70);

        // The two shakes lie half a unit either side of force / 10 m/s² above gravity: with force
        // 60, 5.5 leaves the queue at 0 and 6.5 skips to B.
        shake((force - 5) / 10f);
        assertEquals(0, service.getQueuePosition());
        shake((force + 5) / 10f);
        assertEquals(1, service.getQueuePosition());
        assertEquals("B", service.getTrackName());

        tapSetting("key_shake_toggle");
        // With the toggle off, even 15 m/s² above gravity does nothing.
        shake(15);
        assertEquals(1, service.getQueuePosition());
    }

    @Test
    public void sleepTimerLengthIsKeptAndStartsTheTimersDialog() {
        openSettings();
        tapSetting("key_timer_length");
        CircularSeekBar dial = dialog().findViewById(R.id.circularseek);
        TextView minutes = dialog().findViewById(R.id.mValueText);
        // The number is on the text's first line; 30 minutes is shown before any touch.
        assertEquals("30", minutes.getText().toString().split("\n")[0]);
        // Three o'clock is a quarter of the dial: 60 + 14340 / 4 = 3645 s.
        Taps.touch(dial, dial.getWidth() - 1, dial.getHeight() / 2f);
        // 3645 s is 60.75 minutes, shown as 60.
        assertEquals("60", minutes.getText().toString().split("\n")[0]);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3645, prefs.getInt("key_timer_length", 0));

        // Opened again, the dial and the number show the stored length, and OK keeps it.
        tapSetting("key_timer_length");
        dial = dialog().findViewById(R.id.circularseek);
        assertEquals("60", ((TextView) dialog().findViewById(R.id.mValueText)).getText().toString().split("\n")[0]);
        // The dial is restored to the same quarter turn the touch set.
        assertEquals(250, dial.getProgress());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3645, prefs.getInt("key_timer_length", 0));

        // The sleep timer's dialog starts at that length.
        Taps.drawer(main, 5);
        SeekBar timer = dialog().findViewById(R.id.seek_timer);
        // The timer's seek bar holds minutes minus one, so 60 minutes is progress 59.
        assertEquals(60, timer.getProgress() + 1);
        assertEquals("60 " + main.getString(R.string.minutes), ((TextView) dialog().findViewById(R.id.txt_timer_minutes)).getText().toString());
    }
}
