/*
 * Image button that, once long-pressed, calls a RepeatListener again and again while it stays
 * pressed, and once more on release. performLongClick records the start time and posts
 * repeatRunnable. The runnable reports the elapsed time and a rising count, then reposts itself
 * every repeatInterval milliseconds while isPressed holds. A touch ACTION_UP, or a DPAD center or
 * Enter key up, cancels the pending runnable and fires a final call with count -1.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class RepeatingImageButton extends ImageButton {
    /**
     * Milliseconds between repeats, used by postDelayed; it stays 500 unless setRepeatListener
     * supplies another value.
     */
    private long repeatInterval = 500;
    /**
     * Zero means no long-press run is active, so a release does not fire the final callback.
     */
    private long pressStartTime;
    private int repeatCount;
    private RepeatListener listener;

    private final Runnable repeatRunnable = new Runnable() {

        public void run() {

            fireRepeat(false);

            // The runnable reposts only while the view is still pressed, so the loop also ends by
            // itself once the press is gone.
            if (isPressed()) {
                postDelayed(this, repeatInterval);
            }
        }
    };

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setLongClickable(true);
    }

    private void fireRepeat(boolean up) {
        long now = SystemClock.elapsedRealtime();
        if (listener != null) {
            // A release call passes -1; repeat calls pass the current count and then increment it,
            // so they see 0, 1, 2. Duration is milliseconds since the long press, roughly 0,
            // interval, 2×interval.
            listener.onRepeat(this, now - pressStartTime, up ? -1 : repeatCount++);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // The result of super is ignored and true is returned, so DPAD center and Enter
                // key downs always count as consumed.
                super.onKeyDown(keyCode, event);
                res = true;
                break;
            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }
        return res;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                removeCallbacks(repeatRunnable);
                // A key up without a prior long press leaves pressStartTime at 0, so no final
                // callback is sent.
                if (pressStartTime != 0) {
                    fireRepeat(true);
                    pressStartTime = 0;
                }
                break;

        }
        return super.onKeyUp(keyCode, event);
    }

    @Override

    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            removeCallbacks(repeatRunnable);
            if (pressStartTime != 0) {
                fireRepeat(true);
                pressStartTime = 0;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        pressStartTime = SystemClock.elapsedRealtime();
        repeatCount = 0;

        // post, not postDelayed, so the first repeat runs on the next message-loop pass with no
        // interval wait.
        post(repeatRunnable);

        return true;
    }

    /**
     * The new interval takes effect at the runnable's next repost.
     */
    public void setRepeatListener(RepeatListener l, long interval) {
        listener = l;
        repeatInterval = interval;

    }

    public interface RepeatListener {
        void onRepeat(View v, long duration, int repeatCount);
    }


}
