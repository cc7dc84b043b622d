/*
 * Shows an equalizer screen that drives the audio effects of a bound playback service: one
 * vertical bar per band, a line chart of the band curve, bass and virtualizer knobs, a preset
 * picker and a reverb choice. onCreate builds the views and binds the service, and
 * onServiceConnected sets the on/off switch from the saved preference 200 ms later and shows the
 * knobs. The switch listener is where effects are started or released, the preset list is rebuilt,
 * the saved preset is reapplied and the bands are redrawn. Built-in preset names come from the
 * service, and user presets are appended after them in presetList, so indices below mNumPresets
 * are service preset numbers. User preset names are kept as a JSON array in default shared
 * preferences, and each preset's levels are kept as Gson JSON under its own name.
 */
package com.lorvonor.musicplayer.mp3.hd.player.equalizer;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorvonor.musicplayer.mp3.hd.player.IMediaPlaybackService;
import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika;
import com.lorvonor.musicplayer.mp3.hd.player.SangeethaSahayika.ServiceToken;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;
import com.lorvonor.musicplayer.mp3.hd.player.extras.VerticalSeekBar;
import com.lorvonor.musicplayer.mp3.hd.player.extras.aobhelper;
import com.lorvonor.musicplayer.mp3.hd.player.extras.colorUtils;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.Croller;
import com.lorvonor.musicplayer.mp3.hd.player.widgets.Croller.onProgressChangedListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.readystatesoftware.systembartint.SystemBarTintManager.SystemBarConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class EqualizerActivity extends AppCompatActivity implements
        ServiceConnection, OnItemSelectedListener, onProgressChangedListener {
    public final static String knobTreble = "knobTreble";
    /**
     * Preference key for the saved bass knob position, read as 0 when absent; the virtualizer uses
     * the literal key "virtu_pref" in the same way.
     */
    public final static String pref_bass_name = "bass_pref";
    /**
     * Preference key holding whether the equalizer switch was on; it is read back 200 ms after the
     * service connects and written on every toggle.
     */
    public final static String eqKeypref = "eqkey";
    SharedPreferences preferences;
    /**
     * Set in onServiceConnected and cleared in onDestroy; while it is null, handlers either return
     * early or catch the resulting exception.
     */
    private IMediaPlaybackService mService = null;
    private AlertDialog mPresetDialog = null;
    /**
     * Count of built-in presets reported by the service; presetList entries at or beyond this
     * index are user presets, and this is what decides whether a delete button is shown.
     */
    private int mNumPresets = 0;
    private int mPrimaryColor = Color.BLUE;
    /**
     * Set by any band bar move and cleared when the switch changes or the add-preset dialog opens;
     * onKeyDown uses it to offer saving before leaving.
     */
    private boolean changed = false;
    boolean eqEnabled = false;
    private ArrayList<String> presetList;
    private Vibrator vibrator;
    /**
     * Overlay that refreshBands shows and makes clickable while the equalizer is off, and hides
     * otherwise.
     */
    private View mask;
    /**
     * Shared layout params for each band column and each bar; weight 1 splits the row width evenly
     * between bands.
     */
    private LayoutParams seekParam;
    /**
     * Width of the service's band level range (max minus min), set in refreshBands and used by
     * every bar listener to convert between progress and level.
     */
    private float range;
    private LinearLayout bandsLayout;
    private ServiceToken mToken;
    private ImageView presetAdd;
    /**
     * Points for the line chart: one per band plus a 0 at each end, on the same 0..100 scale as
     * the bars.
     */
    private float[] chartValues;
    private LineChartView lineChart;
    private SystemBarTintManager tintManager;
    private TextView presetText = null;
    SwitchCompat eqSwitch;
    private Croller bassKnob;
    private Croller virtualizerKnob;
    /**
     * Knob positions as last set, written to preferences by saveSettings; the service is sent ten
     * times this value.
     */
    private int bassStrength;
    private int virtualizerStrength;
    private int reverbPosition;
    /**
     * Time of the last end-of-travel vibration, compared against SystemClock.elapsedRealtime to
     * rate-limit vibration.
     */
    private long lastVibrate = 0;

    /**
     * Reads a preference holding a JSON array of strings and returns its items in order. A missing
     * key gives an empty list, and text that fails to parse as a JSON array is logged and also
     * yields an empty list.
     */
    private ArrayList<String> loadStringList(final String key) {
        final String jsonList = preferences.getString(key, null);
        ArrayList<String> result = new ArrayList<String>();
        if (jsonList != null) {
            try {
                final JSONArray arr = new JSONArray(jsonList);
                for (int i = 0; i < arr.length(); i++) {
                    // optString does not throw for any index inside the array, so one odd element
                    // cannot abort the loop.
                    result.add(arr.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Persists both knob strengths with commit, which writes synchronously. It runs from onPause
     * and when the switch turns off, and a knob that was never found leaves its key untouched.
     */
    private void saveSettings() {
        if (preferences != null) {
            Editor edit = preferences.edit();
            if (bassKnob != null) {
                edit.putInt(pref_bass_name, bassStrength);
            }
            if (virtualizerKnob != null) {
                edit.putInt("virtu_pref", virtualizerStrength);
            }
            edit.commit();
        }
    }

    /**
     * Sends each stored level to the service in order, with the array index used as the band
     * number. Returns silently when the service reports no equalizer. Any exception, including a
     * null preset or null service, is only logged, so bands set before the failure keep their new
     * levels.
     */
    private void applyPreset(obj_preset preset) {
        try {
            if (mService.isEqNull()) {
                return;
            }

            short[] values = preset.getValues();
            for (short i = 0; i < values.length; i++) {

                mService.setBandLevel(i, values[i]);
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    /**
     * Snapshots the service's current level for every band into a new obj_preset. Returns null
     * when the service has no equalizer or when any call throws, and the save dialog reports that
     * as a failure.
     */
    private obj_preset createPreset(String name) {
    	obj_preset preset = null;
        try {
            if (mService.isEqNull()) {
                return null;
            }

            short[] values = new short[mService.getNumberOfBands()];
            for (short i = 0; i < mService.getNumberOfBands(); i++) {

                // Levels are narrowed to short to fit obj_preset.
                values[i] = (short)mService.getBandLevel(i);
            }
            preset = new obj_preset(name, values);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return preset;
    }

    /**
     * Rebuilds the band bars and chart from the service's current levels, or only raises the mask
     * when the equalizer is off. Each call discards and recreates every bar, so it has to follow
     * any change made outside the bars, such as a preset choice or a switch toggle, for the
     * display to match.
     */
    private void refreshBands() {
        try {
            if (eqEnabled == false) {
                mask.setVisibility(View.VISIBLE);
                mask.setClickable(true);
            } else {

                mask.setVisibility(View.INVISIBLE);
                mask.setClickable(false);
                // Old bars are removed first; without this, each refresh would append another full
                // set of columns.
                bandsLayout.removeAllViews();
                short bands;
                bands = (short) mService.getNumberOfBands();
                if (chartValues != null) {
                    chartValues = null;
                }
                // The two extra slots pin both ends of the curve at 0.
                chartValues = new float[bands + 2];
                chartValues[0] = 0;

                // minEQ only feeds the range width; progress is derived from the level alone, so
                // progress 50 always means level 0. Example: a range of -1500..1500 gives range
                // 3000.
                short minEQ = (short) mService.getBandLevelRange()[0];
                range = (short) mService.getBandLevelRange()[1] - minEQ;
                chartValues[0] = 0;
                chartValues[bands + 1] = 0;
                for (short i = 0; i < bands; i++) {
                    LinearLayout layout = new LinearLayout(this);
                    layout.setGravity(Gravity.CENTER);
                    layout.setLayoutParams(seekParam);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    final VerticalSeekBar bar = new VerticalSeekBar(this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        bar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
                    }
                    bar.setLayoutParams(seekParam);

                    bar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.eq_progres));
                    bar.setId(i);
                    bar.setThumb(ContextCompat.getDrawable(this, R.drawable.eq_thumb));
                    bar.setThumbOffset(0);
                    bar.setMax(100);
                    // Band level is shown as 0..100 with 50 as the flat position
                    bar.setProgress((int) ((mService.getBandLevel(i) / range) * 100) + 50);
                    // Same value as the bar progress. With range 3000, a level of 600 maps to 600
                    // / 3000 * 100 + 50 = 70, and a level of -1500 maps to 0.
                    chartValues[i + 1] = (int) (((mService.getBandLevel(i) / range) * 100)) + 50;

                    // Copied into a final local so that each listener keeps its own band index.
                    final short band = i;
                    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            changed = true;
                            try {
                                // Inverse of the mapping above: progress 70 with range 3000 gives
                                // (70 - 50) * 3000 / 100 = 600.
                                mService.setBandLevel(band,
                                        (short) (((progress - 50) * range) / 100.0f));

                                // Recomputes the chart point from the level rather than from the
                                // progress, then redraws the whole curve; with range 3000 and
                                // progress 70 this gives 70 again.
                                chartValues[band + 1] = (int) ((((progress - 50) * range) / 100.0f)
                                        / range * 100) + 50;
                                lineChart.setChartData(chartValues);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    layout.addView(bar);

                    TextView txt = new TextView(this);
                    txt.setTextColor(Color.parseColor("#ffffff"));
                    txt.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    txt.setGravity(Gravity.CENTER_HORIZONTAL);
                    txt.setMinimumWidth(60);
                    txt.setShadowLayer(2, 0, 0, Color.parseColor("#69ecff"));

                    // The label is the center frequency divided by 1000, or, when that result
                    // exceeds 1000, divided by 1000000 and suffixed with K.
                    if (mService.getCenterFreq(i) / 1000 > 1000) {
                        txt.setText((mService.getCenterFreq(i) / 1000000) + " K");
                        layout.addView(txt);
                    } else {
                        txt.setText("" + mService.getCenterFreq(i) / 1000);
                        layout.addView(txt);
                    }
                    bandsLayout.addView(layout);

                }
                lineChart.setChartData(chartValues);
            }

        } catch (Exception ne) {
            ne.printStackTrace();
        }
    }

    /**
     * Repeats the helper call made at the end of onCreate after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        aobhelper.parasyamKanikkuka(this);
    }
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle icicle) {
    	// The theme is set before super.onCreate so that it applies to the views created from the
    	// layout.
    	setTheme(R.style.BlackTheme);
        super.onCreate(icicle);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            finish();
        }
        // While this screen is shown, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_eq);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The knob values start as saved, so onPause keeps them when the switch stays off.
        bassStrength = preferences.getInt(pref_bass_name, 0);
        virtualizerStrength = preferences.getInt("virtu_pref", 0);

        // Toolbar setup failures are only logged, and the rest of onCreate continues without the
        // custom action bar.
        try{
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            bar.setElevation(0);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
        
            android.support.v7.app.ActionBar.LayoutParams lp = new android.support.v7.app.ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // Places the eq_switch layout at the right end of the action bar.
            bar.setCustomView(LayoutInflater.from(this).inflate(R.layout.eq_switch, null),
            		lp);
            bar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM
                    | android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME);
            bar.setDisplayHomeAsUpEnabled(true);
        } catch(Exception e) {
        	e.printStackTrace();
        }
    
        seekParam = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        seekParam.weight = 1;
        seekParam.topMargin = 5;
        seekParam.bottomMargin = 5;
        seekParam.gravity = Gravity.CENTER;
        
        eqSwitch = findViewById(R.id.actionbar_service_toggle);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mask = findViewById(R.id.mask);
        
        // Central state change: it stores the switch state, starts or stops all effects, rebuilds
        // the preset list, reapplies the saved selection, redraws the bands and restores both
        // knobs. Nothing happens while mService is null.
        eqSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

                // Toggling counts as a fresh start, so the back key no longer prompts to save.
                changed = false;
                if (mService == null) return;
            
                if (preferences != null) {
                    preferences.edit().putBoolean(eqKeypref, isChecked).apply();
                }
                if (isChecked == false) {
                    // Knob strengths are written before the effects are turned off and released.
                    saveSettings();
                }
                eqEnabled = isChecked;
                try {
                    if (mService != null) {
                        // The helper is initialised before effects are enabled; on disable, the
                        // effects are turned off before the helper is released.
                        if (eqEnabled) {
                            mService.initEqualizerHelper();
                            mService.setEnableAllEffects(eqEnabled);
                        } else {
                            mService.setEnableAllEffects(eqEnabled);
                            mService.releaseEqualizerHelper();
                        }
                    } 
                } catch(Exception e) {
                	e.printStackTrace();
                }

                // Rebuilt from scratch on each toggle so that service presets are not duplicated.
                presetList.clear();
                try {
                    mNumPresets = mService.getNumberOfPresets();
                    for (short i = 0; i < mNumPresets; i++) {

                        presetList.add(mService.getPresetName(i));
                    }
                    ArrayList<String> customPreset = loadStringList(abyutils.pref_preset_names);
                    // The string "null" marks that no preset is selected.
                    String selectedPreset = preferences.getString(abyutils.preset_selected, "null");
                    presetText.setText(selectedPreset);

                    // Built-in names are looked up before custom names are appended, so indexOf
                    // yields the service's preset number.
                    if (!selectedPreset.equals("null") && presetList.contains(selectedPreset)) {
                        mService.usePreset((short)presetList.indexOf(selectedPreset));
                    } else if(!selectedPreset.equals("null") && customPreset.contains(selectedPreset)){
    					obj_preset preset = equtils.getSavedEqObject(preferences, selectedPreset);
    					applyPreset(preset);
    				} else if (mNumPresets > 1){
                        mService.usePreset((short) 0);
                        presetText.setText(presetList.get(0));
                    }
                    // User presets follow the built-ins, which keeps every index below mNumPresets
                    // a service preset.
                    presetList.addAll(customPreset);

                } catch (Exception e) {
                	e.printStackTrace();
                }
                // Runs after the preset is applied so that the bars show its levels.
                refreshBands();

                // The listener is detached while the saved value is placed on the knob and
                // reattached afterwards, so any callback from setProgress does not reach
                // onProgressChanged.
                bassKnob.setOnProgressChangedListener(null);
                bassStrength = preferences.getInt(pref_bass_name, 0);
                // A saved strength of 0 leaves both the knob and the service untouched. Example: a
                // stored 40 is sent as 400.
                if (bassStrength > 0) {
                    bassKnob.setProgress(bassStrength);
                    try {
                        mService.setBassBoostStrength((short) (bassStrength * 10));
                    } catch(Exception e) {
                        e.printStackTrace();
                    } catch(Throwable e) {
                     	e.printStackTrace();
                    }
                }      
                bassKnob.setOnProgressChangedListener(EqualizerActivity.this);

                virtualizerKnob.setOnProgressChangedListener(null);
                virtualizerStrength = preferences.getInt("virtu_pref", 0);
                // Unlike the bass branch, this knob is moved only if the service call succeeds.
                if (virtualizerStrength > 0) {
                   
                    try {
                        mService.setVirtualizerStrength((short) (virtualizerStrength * 10));
                        virtualizerKnob.setProgress(virtualizerStrength);
                    } catch(Exception e) {
                     	e.printStackTrace();
                    } catch(Throwable e) {
                     	e.printStackTrace();
                    }
                } 
                virtualizerKnob.setOnProgressChangedListener(EqualizerActivity.this);

            }
        });

        bandsLayout = findViewById(R.id.layout_seekbar);
        lineChart = findViewById(R.id.linechart);
        bassKnob = findViewById(R.id.bass_knob);
        virtualizerKnob = findViewById(R.id.virtualizer_knob);
        // The knobs stay hidden until the delayed step in onServiceConnected shows them.
        setKnobsVisibility(View.INVISIBLE);
        presetList = new ArrayList<>();
        presetText = findViewById(R.id.txt_preset);
        // Opens a dialog listing presetList, one row per name; each row's title and delete views
        // get the row's index in presetList as their id.
        presetText.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                final LayoutInflater factory = getLayoutInflater();

                Handler handler = new Handler();
                // The dialog is built in a runnable posted to this thread's message queue, and it
                // reads presetList as it stands when the runnable runs.
                handler.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    public void run() {

                        LinearLayout presetRows = new LinearLayout(EqualizerActivity.this);
                        presetRows.setOrientation(LinearLayout.VERTICAL);

                        for (int i = 0; i < presetList.size(); i++) {

                            LinearLayout row = (LinearLayout) factory.inflate(
                                    R.layout.eq_spinner_preset, null);

                            TextView title = row
                                    .findViewById(R.id.txt_title);
                            title.setText(presetList.get(i));
                            title.setClickable(true);
                            title.setId(i);
                            title.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The id is the index into presetList at the time the dialog
                                    // was built; the dialog is dismissed after each click, so
                                    // those indices are never reused after the list changes.
                                    int id = view.getId();
                                    presetText.setText(presetList.get(id));
                                    
                                	// Names in the saved custom list are applied from their stored
                                	// JSON; any other name is treated as a service preset whose
                                	// number equals its index.
                                	if(loadStringList(abyutils.pref_preset_names).contains(presetList.get(id))) {
                                        obj_preset preset = equtils.getSavedEqObject(preferences, presetList.get(id));
                                        applyPreset(preset);
                                	} else {
                                        try {
                                        	mService.usePreset((short)id);
                                        } catch(Exception e) {
                                        	e.printStackTrace();
                                        }
                                	}
                                    preferences.edit().putString(abyutils.preset_selected, presetList.get(id)).apply();
                                    // Redraws the bars from the levels just applied.
                                    refreshBands();
                                    mPresetDialog.dismiss();
                                }
                            });
                            ImageView delete = row
                                    .findViewById(R.id.img_delete);

                            delete.setId(i);
                            // Only user-saved presets can be deleted
                            if (i >= mNumPresets) {
                                delete.setVisibility(View.VISIBLE);
                            } else {
                                delete.setVisibility(View.INVISIBLE);
                            }
                            // Removes the name from the saved JSON name list, writing null for
                            // that key once the list is empty (which SharedPreferences treats as
                            // removal). It then resets the selection to "null" if it pointed at
                            // this preset and drops the name from presetList.
                            delete.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    int id = view.getId();
                                    ArrayList<String> savedNames = loadStringList(abyutils.pref_preset_names);
                                    savedNames.remove(presetList.get(id));
                                    Editor editor = preferences.edit();
                                    JSONArray arr = new JSONArray();
                                    for (int i = 0; i < savedNames.size(); i++)
                                        arr.put(savedNames.get(i));
                                    if (!savedNames.isEmpty()) {
                                        editor.putString(abyutils.pref_preset_names, arr.toString());
                                    } else {
                                        editor.putString(abyutils.pref_preset_names, null);
                                    }
                                    editor.apply();

                                    if(preferences.getString(abyutils.preset_selected, "null").equals(presetList.get(id))) {
                                    	preferences.edit().putString(abyutils.preset_selected, "null").apply();
                                    }
                                    presetList.remove(presetList.get(id));
                                    mPresetDialog.dismiss();
                                }
                            });
                            presetRows.addView(row);
                        }
                        AlertDialog.Builder build = new AlertDialog.Builder(
                                EqualizerActivity.this);

                        build.setTitle("");
                        build.setCancelable(true);
                        ScrollView scrollView = new ScrollView(EqualizerActivity.this);
                        scrollView.addView(presetRows);
                        build.setView(scrollView);

                        build.setNegativeButton(getResources().getString(android.R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.cancel();
                                    }
                                });
                        
                        mPresetDialog = build.create();
                        mPresetDialog.show();

                    }

                });
            }
        });

        presetAdd = findViewById(R.id.add_prest);
        // Asks for a name and saves the current band levels as a user preset.
        presetAdd.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clearing the flag first means that, when onKeyDown opened this dialog, the next
                // back press leaves normally.
                changed = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(EqualizerActivity.this);
                builder.setTitle(getString(R.string.preset_name));
                builder.setCancelable(true);
                LayoutInflater factory = getLayoutInflater();
                final View textEntryView = factory.inflate(R.layout.edittext, null);
                builder.setView(textEntryView);
                builder.setNegativeButton(getResources().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

                builder.setPositiveButton(getResources().getString(R.string.save),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                String presetName = ((EditText) textEntryView
                                        .findViewById(R.id.playlist_name))
                                        .getText().toString();

                                // Names already shown or already saved are refused, so preset
                                // names stay unique across the built-in and user lists; this
                                // matters because a name is also the preference key for its data.
                                if (presetList.contains(presetName) || loadStringList(abyutils.pref_preset_names).contains(presetName)) {
                                    Toast.makeText(EqualizerActivity.this,
                                    		 getString(R.string.already_avail), Toast.LENGTH_LONG).show();
                                } else if (createPreset(presetName) == null) {
                                    Toast.makeText(EqualizerActivity.this,
                                    		 getString(R.string.failed), Toast.LENGTH_LONG).show();
                                } else {
                                	ArrayList<String> savedNames = loadStringList(abyutils.pref_preset_names);
                                    
                                    savedNames.add(presetName);
                                    Editor editor = preferences.edit();
                                    JSONArray arr = new JSONArray();
                                    for (int i = 0; i < savedNames.size(); i++)
                                        arr.put(savedNames.get(i));
                                    if (!savedNames.isEmpty()) {
                                        editor.putString(abyutils.pref_preset_names, arr.toString());
                                    } else {
                                        editor.putString(abyutils.pref_preset_names, null);
                                    }
                                    editor.apply();
                                    // Appended last, matching the built-ins-then-customs order
                                    // that the switch listener builds.
                                    presetList.add(presetName);
                                	obj_preset preset = createPreset(presetName);
                                	if(preset != null) {
                                		// The preset is stored as Gson JSON with its own name as
                                		// the key, the same name that the apply paths pass to
                                		// equtils.getSavedEqObject.
                                		Gson gson = new Gson();
                                		String json = gson.toJson(preset);
	                                    Editor presetEditor = preferences.edit();
	                                    presetEditor.putString(preset.getName(), json);
	                                    presetEditor.apply();
                                	}
                                	// The new preset becomes the selection that is reapplied the
                                	// next time the switch turns on.
                                	preferences.edit().putString(abyutils.preset_selected, presetName).apply();
                                	presetText.setText(presetName);
                                }
                                dialog.dismiss();
                            }

                        });
                builder.create().show();
            }

        });

        // On KitKat and above, the status bar is made translucent and the content view is padded
        // by the tint manager's insets so that it clears the system bars.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	try {
        		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
	                     WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		        tintManager = new SystemBarTintManager(this);
		        tintManager.setStatusBarTintEnabled(true);
		        tintManager.setNavigationBarTintEnabled(true);
		        SystemBarConfig config =tintManager.getConfig();
		        final View rlRootView = findViewById(android.R.id.content);
		        rlRootView.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        }
        
        // The primary color preference, defaulting to the app's colorPrimary, colors the action
        // bar and the chart; the system bar tint uses the same color darkened by 0.20.
        int color = PreferenceManager.getDefaultSharedPreferences(EqualizerActivity.this).getInt(getString(R.string.key_primarycolor), ContextCompat.getColor(this,R.color.colorPrimary));

        ColorDrawable colorDrawable = new ColorDrawable(color);

        try{
            getSupportActionBar().setBackgroundDrawable(colorDrawable);  
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getSupportActionBar().setElevation(0f);
            }  
		} catch(Exception e){
			e.printStackTrace();
		}
        if(tintManager != null) {
        	tintManager.setTintColor(colorUtils.darken(color, 0.20));
        }
        if(lineChart != null) {
        	lineChart.setBackgroundColor(color);
        }
        // mService stays null until onServiceConnected runs; the token is kept so that onDestroy
        // can unbind.
        mToken = SangeethaSahayika.bindToService(this, this);
       
        aobhelper.parasyamKanikkuka(this);
    }

    @Override
    protected void onDestroy() {
           // Unbinds with the token from onCreate and clears mService so that later callbacks see
           // no service.
           SangeethaSahayika.unbindFromService(mToken);
           mService = null;
           super.onDestroy();
    }

	/**
	 * The switch is first forced off while mService is still null, so its listener either returns
	 * early or does not fire. The service is then stored, and 200 ms later, if the activity is not
	 * finishing, the switch is set from eqKeypref and the knobs become visible; a saved on state
	 * runs the full enable path in the switch listener.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
    	try {
    		if(eqSwitch != null) {
    			eqSwitch.setChecked(false);
    		}
            mService = IMediaPlaybackService.Stub.asInterface(service);
            new Handler().postDelayed(new Runnable() {
	          @Override
	           public void run() {
	        	   if(!isFinishing()) {
		               eqEnabled = preferences.getBoolean(eqKeypref,false);
		               if(eqSwitch != null) {
		            	   eqSwitch.setChecked(eqEnabled);
		            	   setKnobsVisibility(View.VISIBLE);
		               }
	        	   }
	            }
	          }, 200);
    	} catch(Exception e) {
            e.printStackTrace();
    	}
	}

	/**
	 * Maps a list position to the number passed to setReverbPreset; position 0 and any position
	 * above 6 send 0. Nothing is sent while the service is unbound.
	 */
	@Override
	public void onItemSelected(AdapterView<?> view, View selectedView, int position,
			long id) {
		if(mService != null) {
			
			try {
				reverbPosition = position;
				// Spinner position to reverb preset number
				int reverbPreset = 0;
				switch(position) {
				case 1:
					reverbPreset = 5;
					break;
				case 2:
					reverbPreset = 3;
					break;
				case 3:
					reverbPreset = 4;
					break;
				case 4:
					reverbPreset = 2;
					break;
				case 5:
					reverbPreset = 6;
					break;
				case 6:
					reverbPreset = 1;
					break;
				default:
					break;
				}
			    mService.setReverbPreset(reverbPreset);
			} catch(Exception e)  {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
    
	/**
	 * The action bar's home button closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	    }

        return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles both knobs, told apart by view id. Each branch stores the raw position for
	 * saveSettings and sends ten times that value to the service, so position 35 becomes strength
	 * 350.
	 */
	@Override
	public void onProgressChanged(Croller croller, int progress) {
		switch(croller.getId()) {
		case R.id.bass_knob:
            try {
                bassStrength = progress;
	            // bassStrength is updated before this call, so it still changes when a null
	            // service throws here and the exception is caught.
	            mService.setBassBoostStrength((short) (progress * 10));
                // Short vibration near either end of the knob, at most every 300 ms
                if(progress < 2 || progress > 97) {
	                long now = SystemClock.elapsedRealtime();
	                // Example: with lastVibrate at 1000 ms, a move at 1250 ms is skipped and a
	                // move at 1300 ms vibrates.
	                if((now - lastVibrate) >= 300 ) {
	                    lastVibrate = SystemClock.elapsedRealtime();
	                    if(vibrator != null) {
	                        try {
	                            vibrator.vibrate(10);
	                        } catch(Exception e) {
	                            e.printStackTrace();
	                        }
	                    }
	                }
                }
            } catch(Exception e) {
               	e.printStackTrace();
            } catch(Throwable e) {
                e.printStackTrace();
            }
			break;
		case R.id.virtualizer_knob:
			try {
                virtualizerStrength = progress;
	            // Unlike the bass branch, a null service is checked here instead of being caught.
	            if(mService != null)
	                mService.setVirtualizerStrength(progress*10);
	        } catch(Exception e) {
	            e.printStackTrace();
	        }
			break;
		} 
		
	}

    @Override
    protected void onResume() {
        super.onResume();
    }
    

	/**
	 * Saves the knob strengths whenever the screen leaves the foreground, so the values persist
	 * even if the switch is never turned off.
	 */
	@Override
	protected void onPause() {
		saveSettings();
		super.onPause();
	}

	/**
	 * Losing the service closes the screen, since every control depends on it.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
        finish();
	}
	 
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After band changes, back opens the save-preset dialog first
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(changed == true) {
                // performClick clears changed, so the next back press leaves normally.
                presetAdd.performClick();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Tints the progress layer of a seek bar's drawable. This works only when that drawable is a
     * LayerDrawable whose progress layer is a ClipDrawable; any other drawable causes an exception
     * that is caught and logged.
     */
    public void setSeekBarColor(SeekBar seek, int color) {

        try{
            ((ClipDrawable)((LayerDrawable)seek.getProgressDrawable()).findDrawableByLayerId(android.R.id.progress))
                .setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	} catch(Exception e) {
    		e.printStackTrace();		
    	}
    }
	
	/**
	 * Shows or hides both knobs; only bassKnob is null-checked, since onCreate looks up both knobs
	 * together.
	 */
	private void setKnobsVisibility(int visibility) {
		if(bassKnob != null) {
			bassKnob.setVisibility(visibility);
			virtualizerKnob.setVisibility(visibility);
		}
	}
	/**
	 * Named snapshot of band levels, indexed by band number, serialised with Gson for user presets
	 * and applied by applyPreset. The array is kept as passed in, not copied.
	 */
	public class obj_preset {
		final String name;
		final short[] values;
	
		public obj_preset(String n, short[] values) {
			name = n;
			this.values = values;
		}
	
		public String getName() {
			return name;
		}
	
		public short[] getValues() {
			return values;
		}
	}
}
