/*
 * Dialog preference for a duration in seconds, chosen on a CircularSeekBar and stored as an int,
 * with a default of 30 minutes (1800 s). Binding the dialog maps the stored seconds onto progress
 * 0..1000. User drags map progress back to 60..14400 seconds and update the minutes label. The
 * value is persisted only when the dialog closes with a positive result.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.Context;
import android.content.res.Resources;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lorvonor.musicplayer.mp3.hd.player.R;

public class Tmrsetngs extends DialogPreference
        implements CircularSeekBar.OnCircularSeekBarChangeListener {

    private TextView valueText;
    private int seconds;

    public Tmrsetngs(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public CharSequence getSummary() {
        // The summary shows whole minutes of the persisted value, e.g. 1800 s gives 30.
        int value = getPersistedInt(30 * 60);
        Resources res = getContext().getResources();
        return "" + (value / 60) + " " + res.getString(R.string.minutes);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        valueText = view.findViewById(R.id.mValueText);
        CircularSeekBar circularSeekBar = view.findViewById(R.id.circularseek);
        circularSeekBar.setMax(1000);
        circularSeekBar.setOnSeekBarChangeListener(this);
        seconds = getPersistedInt(30 * 60);
        // Inverse of the mapping in onProgressChanged: 1800 s gives round(1740 / 14340 × 1000) =
        // 121.
        circularSeekBar.setProgress(Math.round((seconds - 60) / 14340.0f * 1000.0f));
        updateValueText();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // On cancel the dragged value is dropped; the next bind rereads seconds from storage.
        if (positiveResult && shouldPersist()) {
            persistInt(seconds);
            notifyChanged();
        }
    }

    @Override
    public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes, such as setProgress during bind, leave seconds untouched.
        if (!fromUser)
            return;

        // Maps progress 0..1000 to 60..14400 seconds
        seconds = ((int) (((float) seekBar.getProgress()) / 1000.0f * 14340.0f)) + 60;
        // Example: progress 500 gives 7170 + 60 = 7230 s, which the label shows as 120 minutes.
        updateValueText();
    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {

    }

    private void updateValueText() {
        // Integer division drops leftover seconds. Until the user turns the dial, seconds is the
        // stored value.
        valueText.setText("" + (seconds / 60) + "\n "
                + getContext().getResources().getString(R.string.minutes) );
    }
}
