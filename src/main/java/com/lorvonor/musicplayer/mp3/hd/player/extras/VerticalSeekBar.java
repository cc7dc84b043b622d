/*
 * Makes a standard SeekBar run from bottom to top. Measuring and sizing pass width and height
 * swapped to the superclass, and drawing turns the canvas before the superclass paints. Touches
 * are handled here in place of the superclass, mapping the touch's distance from the bottom to a
 * progress value. The caller's listener sits behind a wrapper registered in init, and the tracking
 * flag makes progress changes during a touch report as from the user.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the bottom is 0 and the top is the maximum. It is laid out and drawn
 * as a horizontal bar turned a quarter turn anticlockwise, and a touch sets the progress from its
 * height.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * The caller's listener. The setter stores it here and leaves the superclass holding the
     * wrapper. It may be null, and every use checks for that.
     */
    private OnSeekBarChangeListener listener;
    /**
     * True from ACTION_DOWN until finishTouch runs.
     */
    private boolean tracking;

    public VerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor, so the wrapper is in place before any listener is set.
     */
    private void init() {
        // The listener goes through this one, so changes made by a touch say fromUser.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    // trackTouch moves the bar through setProgress, which reports fromUser as
                    // false. During a touch, tracking turns that into true.
                    listener.onProgressChanged(seekBar, progress, fromUser || tracking);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Replaces only the inner listener. Passing null stops the callbacks without removing the
        // wrapper.
        listener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass lays out track and thumb as a horizontal bar whose length is the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Swaps the result back. A bar measured 200 long and 40 thick reports 40 wide and 200
        // tall.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After both steps, a bar point (x, y) lands at view point (y, height - x), so progress 0
        // is drawn at the bottom edge.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed for the turned bar, whose length is the view's height.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar does not consume the event, so it goes to the parent.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over a vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Set before the first trackTouch, so the first change already counts as from the
                // user.
                tracking = true;
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                finishTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends tracking but keeps the last position.
                finishTouch();
                break;
            default:
                break;
        }
        // Consuming every action keeps the rest of the gesture coming to this view.
        return true;
    }

    private void trackTouch(MotionEvent event) {
        // In the turned bar the view's top and bottom padding act as the bar's ends.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            // Padding that fills the whole height falls back to the full height. A zero height
            // changes nothing.
            available = getHeight();
        }
        if (available <= 0) {
            return;
        }
        float fromBottom = getHeight() - event.getY() - getPaddingLeft();
        // Worked example: height 200 and padding 10 give available 180. A touch at y 100 gives
        // fromBottom 90, scale 0.5, and progress 50 of max 100. Touches inside the padding clamp
        // to 0 or max.
        float scale = Math.max(0f, Math.min(1f, fromBottom / available));
        setProgress(Math.round(scale * getMax()));
    }

    private void finishTouch() {
        // The guard reports onStopTrackingTouch only once per touch.
        if (tracking) {
            tracking = false;
            if (listener != null) {
                listener.onStopTrackingTouch(this);
            }
        }
        setPressed(false);
        invalidate();
    }
}
