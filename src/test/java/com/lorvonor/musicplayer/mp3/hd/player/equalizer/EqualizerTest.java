/*
 * Checks that the equalizer screen, bound to a running playback service, drives that service's
 * equalizer, bass boost and virtualizer, and keeps their state in shared preferences. Each test
 * starts with the three effect types registered, the service created with its binder handed to
 * bindService, and the screen opened and idled until the connection settles. Helpers reach the
 * views by layout position and the service's effects by reflection. They turn the switch on, drag
 * bars, tap knobs and work the preset dialogs. Tests then compare what the screen shows, what the
 * effects report and what the preferences hold, in one case across a full restart of the service.
 */
package com.lorvonor.musicplayer.mp3.hd.player.equalizer;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.extras.VerticalSeekBar;
import com.lorvonor.musicplayer.mp3.hd.player.start.MediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.Taps;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.Croller;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The equalizer screen driving the playback service's effects, on a phone's screen (on
 * Robolectric's default 470 dp, below the status bar and above the ad, the bars have no room).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.PhoneEqualizer.class, qualifiers = "w360dp-h640dp")
public class EqualizerTest {

    /**
     * A phone's equalizer: Robolectric's has a band range of 0..0 and no presets; this one has
     * -1500..1500 mB and three built-in presets.
     */
    @Implements(Equalizer.class)
    public static class PhoneEqualizer extends ShadowEqualizer {
        /**
         * A preset's number is its index here, so choosing "Rock" should make the equalizer's
         * current preset 1, and the preset count is this array's length.
         */
        static final String[] PRESETS = {"Normal", "Rock", "Jazz"};

        /**
         * Answers the equalizer's parameter queries. The key's first int is the parameter id, and
         * for a preset name the second int is the preset number. The reply is built in native
         * order, and parameters not handled here go back to Robolectric.
         */
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            key.order(ByteOrder.nativeOrder());
            ByteBuffer v = ByteBuffer.allocate(32).order(ByteOrder.nativeOrder());
            switch (key.getInt(0)) {
                case Equalizer.PARAM_LEVEL_RANGE:
                    // The range is written as two shorts, minimum then maximum, and the screen's
                    // bars map their 0..100 progress onto it.
                    v.putShort((short) -1500).putShort((short) 1500);
                    break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    v.putShort((short) PRESETS.length);
                    break;
                case Equalizer.PARAM_BAND_LEVEL:
                case Equalizer.PARAM_CURRENT_PRESET:
                    // Every band and the current preset read as 0 until something sets them.
                    v.putShort((short) 0);
                    break;
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // The name is one byte per character and ends in a NUL byte.
                    v.put(PRESETS[key.getInt(4)].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                    break;
                default:
                    return super.getDefaultParameter(key);
            }
            // Flipping sets the limit to the bytes written, so only the answer is read back and
            // not the rest of the 32-byte buffer.
            v.flip();
            return Optional.of(v);
        }
    }

    /**
     * Kept so a test can destroy the service and build a new one, as the restart test does.
     */
    private ServiceController<MediaPlaybackService> serviceController;
    /**
     * Set back to null once a test has closed the screen itself, so tearDown does not close it
     * twice.
     */
    private ActivityController<EqualizerActivity> screen;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // A phone that has these effects (Robolectric lists none).
        for (UUID type : new UUID[]{AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST,
                AudioEffect.EFFECT_TYPE_VIRTUALIZER}) {
            // Each descriptor pairs the effect's type UUID with a fresh implementation UUID.
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, "fx", "test"));
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The service and its binder must exist before the screen opens, because the screen binds
        // to it while it is being set up.
        startService();
        openScreen();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.pause().stop().destroy();
    }

    /** Creates the playback service, which the screen's bindService then reaches. */
    private void startService() {
        serviceController = Robolectric.buildService(MediaPlaybackService.class).create();
        // Hands this service's own binder to any bindService call for its component, so the screen
        // and the test both act on the same instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MediaPlaybackService.class),
                service().onBind(new Intent()));
    }

    private MediaPlaybackService service() {
        return serviceController.get();
    }

    private void openScreen() {
        screen = Robolectric.buildActivity(EqualizerActivity.class).setup();
        idle(300); // the connection, then the switch is set from the saved state 200 ms later
    }

    private static void idle(long ms) {
        // The main looper is paused, so this moves its clock forward and runs every posted task
        // that falls due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private SwitchCompat toggle() {
        return screen.get().findViewById(R.id.actionbar_service_toggle);
    }

    private void switchOn() {
        // A click flips the switch, so the switch must start off, or the click would turn the
        // effects off.
        assertFalse(toggle().isChecked());
        toggle().performClick();
        idle(100);
    }

    /** The effects the playback service holds (Robolectric keeps no list of them on SDK 35). */
    private Equalizer equalizer() {
        return effects().getEq();
    }

    private BassBoost bassBoost() {
        // Read by field name, because the helper is asked only for the equalizer.
        return ReflectionHelpers.getField(effects(), "bassBoost");
    }

    private Virtualizer virtualizer() {
        return ReflectionHelpers.getField(effects(), "virtualizer");
    }

    private EqualizerHelperClass effects() {
        // The service holds no helper once the effects are released, so the assertion names what
        // is missing rather than failing later on null.
        EqualizerHelperClass fx = ReflectionHelpers.getField(service(), "eqHelper");
        assertNotNull("the service's effects", fx);
        return fx;
    }

    private VerticalSeekBar bar(int band) {
        ViewGroup bands = screen.get().findViewById(R.id.layout_seekbar);
        // Each band is a group whose first child is its bar, and the band number is the group's
        // index.
        return (VerticalSeekBar) ((ViewGroup) bands.getChildAt(band)).getChildAt(0);
    }

    /** Drags band's bar to a fifth from its top; returns the level the screen gives it. */
    private int raiseBand(int band) {
        VerticalSeekBar bar = bar(band);
        // A touch at a fifth of the height from the top puts the bar near 80 of its 0..100
        // progress.
        Taps.touch(bar, bar.getWidth() / 2f, bar.getHeight() / 5f);
        // Above 60 the level is positive, so it differs from the 0 that every band starts at.
        assertTrue("bar moved up: " + bar.getProgress(), bar.getProgress() > 60);
        // Progress 50 is 0 mB and each step is 30 mB; progress 80 gives (80 - 50) * 3000 / 100 =
        // 900 mB.
        return (bar.getProgress() - 50) * 3000 / 100;
    }

    /** Opens the preset list (a tap on the preset name): its rows by name. */
    private Map<String, View> presetRows() {
        screen.get().findViewById(R.id.txt_preset).performClick();
        idle(50);
        // The list just opened is the most recent dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's view: a ScrollView over the rows, each a name then a delete button.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        ViewGroup list = (ViewGroup) scroll.getChildAt(0);
        // A LinkedHashMap keeps the rows in the order shown, which a later test compares.
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            rows.put(((TextView) row.getChildAt(0)).getText().toString(), row);
        }
        return rows;
    }

    /** Taps this preset's name, or its delete, in the preset list. */
    private void choosePreset(String name, boolean delete) {
        View row = presetRows().get(name);
        assertNotNull("no preset " + name, row);
        // Child 0 is the name and child 1 the delete button.
        View target = ((ViewGroup) row).getChildAt(delete ? 1 : 0);
        // Built-in rows hide their delete button, so this keeps a test from clicking a button that
        // cannot be seen.
        assertEquals(View.VISIBLE, target.getVisibility());
        target.performClick();
        idle(50);
    }

    private void savePreset(String name) {
        screen.get().findViewById(R.id.add_prest).performClick();
        idle(50);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.playlist_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    @Test
    public void switchTurnsTheServicesEffectsOnAndOff() {
        switchOn();
        assertTrue(service().getEqEnabled());
        assertTrue(equalizer().getEnabled());
        assertTrue(bassBoost().getEnabled());
        assertTrue(virtualizer().getEnabled());
        assertTrue(prefs.getBoolean(EqualizerActivity.eqKeypref, false));
        // One bar group for each band the equalizer reports.
        assertEquals(5, ((ViewGroup) screen.get().findViewById(R.id.layout_seekbar)).getChildCount());
        // The mask covers the controls only while the switch is off.
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.mask).getVisibility());

        toggle().performClick();
        idle(100);
        assertFalse(service().getEqEnabled());
        // Switching off releases the effects rather than only disabling them.
        assertTrue("effects released", service().isEqualizerHelperNull());
        assertFalse(prefs.getBoolean(EqualizerActivity.eqKeypref, true));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.mask).getVisibility());
    }

    @Test
    public void bandPresetBassAndVirtualizerReachTheServicesEffects() {
        switchOn();
        // With no preset chosen yet the first built-in one is used.
        assertEquals("Normal", ((TextView) screen.get().findViewById(R.id.txt_preset)).getText().toString());

        int level = raiseBand(2);
        assertEquals(level, service().getBandLevel(2));
        assertEquals(level, equalizer().getBandLevel((short) 2));

        choosePreset("Rock", false);
        // "Rock" is at index 1 of PRESETS.
        assertEquals(1, equalizer().getCurrentPreset());
        assertEquals("Rock", prefs.getString("preset_selected", null));
        assertEquals("Rock", ((TextView) screen.get().findViewById(R.id.txt_preset)).getText().toString());

        // The top of the bass knob is its middle, 50; the right of the virtualizer knob is 83.
        Croller bass = screen.get().findViewById(R.id.bass_knob);
        Croller virtualizer = screen.get().findViewById(R.id.virtualizer_knob);
        assertEquals(View.VISIBLE, bass.getVisibility());
        // A touch on the top edge, halfway across.
        Taps.touch(bass, bass.getWidth() / 2f, 1);
        Taps.touch(virtualizer, virtualizer.getWidth() - 1, virtualizer.getHeight() / 2f);
        assertEquals(50, bass.getProgress());
        assertEquals(83, virtualizer.getProgress());
        // A strength is the knob's progress times 10: 50 gives 500 and 83 gives 830.
        assertEquals(500, bassBoost().getRoundedStrength());
        assertEquals(830, virtualizer().getRoundedStrength());
    }

    @Test
    public void customPresetIsSavedByNameAppliedAndDeleted() throws Exception {
        switchOn();
        int level = raiseBand(1);
        savePreset("Mine");
        // The names of custom presets are stored as a JSON array.
        assertEquals("[\"Mine\"]", prefs.getString("preset_names", null));
        assertEquals("Mine", prefs.getString("preset_selected", null));
        JSONArray values = new JSONObject(prefs.getString("Mine", null)).getJSONArray("values");
        assertEquals(5, values.length());
        // The values are stored by band, so index 1 holds the level raised on band 1.
        assertEquals(level, values.getInt(1));

        // Another preset moves the band; choosing Mine again puts the saved level back.
        choosePreset("Jazz", false);
        // Band 1 goes back to 0, so the next check passes only if choosing "Mine" restores the
        // saved level.
        service().setBandLevel(1, 0);
        choosePreset("Mine", false);
        assertEquals(level, equalizer().getBandLevel((short) 1));

        // Built-in presets have no delete.
        Map<String, View> rows = presetRows();
        // The built-in presets come first in PRESETS order, then the custom ones.
        assertEquals(Arrays.asList("Normal", "Rock", "Jazz", "Mine"), new ArrayList<>(rows.keySet()));
        assertEquals(View.INVISIBLE, ((ViewGroup) rows.get("Jazz")).getChildAt(1).getVisibility());
        // Closes the list that presetRows opened.
        ShadowDialog.getLatestDialog().dismiss();

        choosePreset("Mine", true);
        // Deleting the only custom preset removes the names key entirely.
        assertNull(prefs.getString("preset_names", null));
        assertEquals("null", prefs.getString("preset_selected", null));
        assertEquals(Arrays.asList("Normal", "Rock", "Jazz"), new ArrayList<>(presetRows().keySet()));
    }

    @Test
    public void savedKnobsAreKeptWhenTheScreenIsLeftWithTheSwitchOff() {
        // Closes the screen that setUp opened, so the new one reads the values written next.
        screen.pause().stop().destroy();
        // commit writes synchronously, so the values are in place before the screen reads them.
        prefs.edit().putInt(EqualizerActivity.pref_bass_name, 50).putInt("virtu_pref", 83).commit();
        openScreen();
        assertFalse(toggle().isChecked());
        screen.pause();
        // Pausing with the switch off leaves the stored knob values as they were.
        assertEquals(50, prefs.getInt(EqualizerActivity.pref_bass_name, 0));
        assertEquals(83, prefs.getInt("virtu_pref", 0));
    }

    @Test
    public void chartTakesTheCurveOfOneBand() {
        LineChartView chart = screen.get().findViewById(R.id.linechart);
        // The test passes if drawing three points does not throw.
        chart.setChartData(new float[]{0, 70, 0}); // the end points and one band
        chart.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void stateComesBackAfterTheServiceRestarts() {
        switchOn();
        int level = raiseBand(3);
        savePreset("Mine");
        Croller bass = screen.get().findViewById(R.id.bass_knob);
        Taps.touch(bass, bass.getWidth() / 2f, 1);
        Croller virtualizer = screen.get().findViewById(R.id.virtualizer_knob);
        Taps.touch(virtualizer, virtualizer.getWidth() - 1, virtualizer.getHeight() / 2f);
        screen.pause().stop().destroy(); // the knobs are saved as the screen goes
        // The screen is already destroyed, so tearDown skips it.
        screen = null;
        serviceController.destroy();

        // The new service has only the preferences to rebuild its effects from.
        startService();
        assertTrue(service().getEqEnabled());
        assertTrue(equalizer().getEnabled());
        assertEquals(level, equalizer().getBandLevel((short) 3));
        assertEquals(500, bassBoost().getRoundedStrength());
        assertEquals(830, virtualizer().getRoundedStrength());

        // The screen shows it again too.
        openScreen();
        assertTrue(toggle().isChecked());
        assertEquals("Mine", ((TextView) screen.get().findViewById(R.id.txt_preset)).getText().toString());
        assertEquals(50, ((Croller) screen.get().findViewById(R.id.bass_knob)).getProgress());
        assertEquals(83, ((Croller) screen.get().findViewById(R.id.virtualizer_knob)).getProgress());
        // The same progress-to-level mapping as raiseBand.
        assertEquals(level, (bar(3).getProgress() - 50) * 3000 / 100);
    }
}
