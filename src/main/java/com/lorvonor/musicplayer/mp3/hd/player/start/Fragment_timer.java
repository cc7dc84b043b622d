/*
 * Shows the sleep-timer dialog and writes the timer's settings into the default SharedPreferences.
 * onCreateDialog builds a view whose seek bar picks 1 to 240 minutes, starting from the stored
 * length in seconds, and whose check box starts from the stored track flag. A status line reports
 * the running timer from the same preferences. Start passes the chosen minutes to setTimer, and
 * Stop, offered only while a timer runs, calls cancelTimer; MediaPlaybackService reacts to what
 * these static helpers write.
 */
package com.lorvonor.musicplayer.mp3.hd.player.start;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvonor.musicplayer.mp3.hd.player.R;
import com.lorvonor.musicplayer.mp3.hd.player.abyutils;

/**
 * The sleep timer (drawer item 5). Setting it stores the absolute end time in ms under
 * abyutils.time_out ("time_oute"), whether the playing track may finish first under
 * abyutils.timeout_basedOnTrack ("timeout_based_track"), and true under abyutils.timeout_enabled
 * ("timeout_enabled"), all in one edit. Stopping it stores false under timeout_enabled. The
 * playback service watches these keys and stops playing when the time is up.
 */
public class Fragment_timer extends DialogFragment {

    /**
     * The length the dialog starts at, in seconds (extras.Tmrsetngs in the settings, 60..14400).
     */
    private static final String KEY_TIMER_LENGTH = "key_timer_length";
    /**
     * Fallback length in seconds when KEY_TIMER_LENGTH is unset: 1800 s, which onCreateDialog
     * turns into 30 minutes.
     */
    private static final int DEFAULT_SECONDS = 30 * 60;
    /**
     * Bounds of the seek bar in minutes; progress 0 stands for MIN_MINUTES, so progress p means p
     * + 1 minutes.
     */
    private static final int MIN_MINUTES = 1;
    private static final int MAX_MINUTES = 240;

    /**
     * Views found in onCreateDialog and read later by the seek-bar listener and the Start button.
     */
    private TextView minutesText;
    private SeekBar seekBar;
    private CheckBox trackCheck;

    /**
     * The framework recreates dialog fragments through a public no-argument constructor.
     */
    public Fragment_timer() {
    }

    /**
     * Builds labels such as "45 minutes" from the minutes string resource; the label, the status
     * line and the toast all use it.
     */
    private String minutesLabel(int minutes) {
        return minutes + " " + getString(R.string.minutes);
    }

    /**
     * Undoes the offset set in onCreateDialog: progress 0 gives 1 minute, progress 239 gives 240.
     */
    private int chosenMinutes() {
        return seekBar.getProgress() + MIN_MINUTES;
    }

    /**
     * Describes a running timer, or says that none runs.
     */
    private String statusText(SharedPreferences prefs) {
        if (!prefs.getBoolean(abyutils.timeout_enabled, false)) {
            return getString(R.string.scr_timer_off);
        }
        // Remaining time in ms; with time_out unset the result is negative.
        long left = prefs.getLong(abyutils.time_out, 0) - System.currentTimeMillis();
        if (left > 0) {
            // Rounded up, so a timer with 10 s left reads 1 minute.
            int minutes = (int) ((left + 59999) / 60000);
            return getString(R.string.scr_timer_running, minutesLabel(minutes));
        }
        // Reached when the timer is still enabled but its end time has passed, as happens while a
        // track-based timer lets the playing track finish before the service clears
        // timeout_enabled.
        return getString(R.string.scr_timer_track_end);
    }

    /**
     * Starts the timer: it ends after the given minutes from now.
     */
    static void setTimer(Context context, int minutes, boolean basedOnTrack) {
        // Absolute wall-clock end; the long multiplier keeps the product in long arithmetic.
        // Example: 30 minutes at now = T gives T + 1,800,000.
        long end = System.currentTimeMillis() + minutes * 60000L;
        // All three keys go in one apply, and the service re-arms its timer when time_out or
        // timeout_enabled changes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(abyutils.time_out, end)
                .putBoolean(abyutils.timeout_basedOnTrack, basedOnTrack)
                .putBoolean(abyutils.timeout_enabled, true)
                .apply();
    }

    /**
     * Only clears the flag; the stored end time and track flag are left as they are, and the track
     * flag becomes the check box's starting state next time.
     */
    static void cancelTimer(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(abyutils.timeout_enabled, false)
                .apply();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dia_timer, null);
        minutesText = view.findViewById(R.id.txt_timer_minutes);
        seekBar = view.findViewById(R.id.seek_timer);
        trackCheck = view.findViewById(R.id.chk_timer_track);
        ((TextView) view.findViewById(R.id.txt_timer_status)).setText(statusText(prefs));

        // The stored length is in seconds; integer division truncates and the clamp keeps the
        // result in 1..240. Example: 90 s gives 1 minute, 20000 s gives 240, 30 s gives 0 and is
        // raised to 1.
        int minutes = prefs.getInt(KEY_TIMER_LENGTH, DEFAULT_SECONDS) / 60;
        minutes = Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, minutes));
        // Max 239 makes progress 0..239 cover 1..240 minutes.
        seekBar.setMax(MAX_MINUTES - MIN_MINUTES);
        seekBar.setProgress(minutes - MIN_MINUTES);
        minutesText.setText(minutesLabel(minutes));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Keeps the label in step while dragging, using the same offset as chosenMinutes.
                minutesText.setText(minutesLabel(progress + MIN_MINUTES));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        trackCheck.setChecked(prefs.getBoolean(abyutils.timeout_basedOnTrack, false));

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(R.string.scr_sleep_timer)
                .setView(view)
                .setPositiveButton(R.string.scr_timer_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read at click time, so the last seek position counts.
                        int chosen = chosenMinutes();
                        setTimer(context, chosen, trackCheck.isChecked());
                        Toast.makeText(context, context.getString(R.string.scr_timer_set, minutesLabel(chosen)), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // Decided once when the dialog is built; a timer that expires while the dialog is open
        // still shows Stop.
        if (prefs.getBoolean(abyutils.timeout_enabled, false)) {
            builder.setNeutralButton(R.string.scr_timer_stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing timeout_enabled triggers the service's preference listener, which
                    // drops its pending sleep callback.
                    cancelTimer(context);
                    Toast.makeText(context, R.string.scr_timer_cancelled, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return builder.create();
    }
}
