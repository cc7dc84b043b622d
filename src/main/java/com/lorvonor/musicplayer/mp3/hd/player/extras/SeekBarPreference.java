/*
 * Dialog preference holding an integer chosen on a SeekBar with range 0..150, shown as plain
 * number text in the dialog and as the summary. The value comes from persisted storage or from the
 * XML default, which is 100 when the attribute gives none. Each accepted touch change is persisted
 * at once, not when the dialog closes. Closing, confirmed or not, only calls notifyChanged so the
 * summary refreshes.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;

public class SeekBarPreference extends DialogPreference
        implements SeekBar.OnSeekBarChangeListener {


    private int value;


    private TextView valueText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * String.valueOf on an int does not throw, so the result is always the number's text.
     */
    private static String formatValue(int percent) {
        String val = "";
        try {
            val = String.valueOf(percent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 100);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current field value (0 on a fresh instance) is the fallback if
        // nothing was persisted.
        value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
    }

    @Override
    protected View onCreateDialogView() {

        View v = super.onCreateDialogView();
        valueText = v.findViewById(R.id.txt_threshold_val);
        valueText.setText(formatValue(value));
        SeekBar seekBar = v.findViewById(R.id.pref_seek);
        seekBar.setOnSeekBarChangeListener(this);
        // Max is set before progress so that a stored value above the SeekBar's default maximum of
        // 100, such as 120, is not clamped.
        seekBar.setMax(150);
        seekBar.setProgress(value);
        return v;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        notifyChanged();
    }

    @Override
    public CharSequence getSummary() {
        return formatValue(value);
    }

    public void onProgressChanged(SeekBar seekBar, int newValue, boolean fromTouch) {
        // Only user changes of at least 30 are stored
        if (fromTouch && newValue >= 30) {
            // A drag below 30 leaves the value, storage and label at the last accepted number, so
            // the bar can show 10 while the value stays 30.
            value = newValue;
            persistInt(newValue);
            valueText.setText(formatValue(newValue));
        }
    }

    public void onStartTrackingTouch(SeekBar seek) {

    }

    public void onStopTrackingTouch(SeekBar seek) {

    }
}
