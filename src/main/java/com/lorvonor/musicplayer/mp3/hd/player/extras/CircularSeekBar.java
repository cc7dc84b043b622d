/*
 * Draws a ring with a progress arc and a thumb, and turns touches into progress values. Every
 * change goes through setProgressInternal, which clamps to [0, max], redraws and tells the
 * listener. onDraw works out the arc and the thumb position from progress and max, and progressAt
 * maps a touch point back to a progress value. dragTo keeps a drag from jumping across twelve
 * o'clock. The tracking flag makes onStopTrackingTouch follow only a touch sequence whose down was
 * seen.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;

/**
 * A round dial. The progress runs clockwise from twelve o'clock, a full turn being the maximum.
 * Touching or dragging round the dial sets the progress from the angle; a drag stops at either end
 * instead of wrapping round.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * Ten dp; radius() subtracts it so the thumb drawn on the ring stays inside the view.
     */
    private final float thumbRadius;
    /**
     * setMax accepts only positive values, so the divisions by max in onDraw never divide by zero.
     */
    private int max = 100;
    private int progress;
    private boolean tracking;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(0x33000000);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(6 * density);
        thumbPaint.setStyle(Paint.Style.FILL);
        setClickable(true);
    }

    public void setMax(int max) {
        // Lowering max below progress clamps progress directly, without an onProgressChanged call.
        if (max > 0 && max != this.max) {
            this.max = max;
            if (progress > max) {
                progress = max;
            }
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgressInternal(progress, false);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener l) {
        listener = l;
    }

    private void setProgressInternal(int value, boolean fromUser) {
        // With max 100, 130 becomes 100 and -5 becomes 0. An unchanged value returns early, so
        // repeated move events at the same angle do not reach the listener.
        int clamped = Math.max(0, Math.min(max, value));
        if (clamped == progress) {
            return;
        }
        progress = clamped;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    /**
     * Read on every draw, so a new primary colour shows at the next redraw; any Throwable from
     * getPrimaryColor falls back to the fixed colour.
     */
    private int accentColor() {
        try {
            return MyApplication.getPrimaryColor();
        } catch (Throwable t) {
            return 0xFF3F51B5;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 200 dp; resolveSize lets an exact or at-most parent size take
        // precedence.
        int fallback = (int) (200 * getResources().getDisplayMetrics().density);
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float radius() {
        // For a 300 by 200 px view without padding and a 20 px thumb: min(300, 200) / 2 - 20 = 80.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - thumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = radius();
        if (radius <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int accent = accentColor();
        canvas.drawCircle(cx, cy, radius, trackPaint);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Progress 25 of 100 gives a 90 degree sweep; the arc starts at -90 because canvas angles
        // run clockwise from three o'clock.
        float sweep = 360f * progress / max;
        progressPaint.setColor(accent);
        if (sweep > 0) {
            canvas.drawArc(arcRect, -90f, sweep, false, progressPaint);
        }
        // The thumb sits at the end of the arc: a 90 degree sweep gives angle 0, which is (cx +
        // radius, cy), three o'clock.
        double angle = Math.toRadians(sweep - 90f);
        thumbPaint.setColor(accent);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                thumbRadius, thumbPaint);
    }

    /**
     * The progress for a point: its angle clockwise from twelve o'clock, as a part of a turn.
     */
    private int progressAt(float x, float y) {
        // With y pointing down, atan2 gives the clockwise angle from three o'clock in (-180, 180];
        // adding 90 moves zero to twelve. A point straight left gives 180 + 90 = 270, which is 75
        // of 100; a point up and to the left gives -135 + 90 = -45, then 315.
        double degrees = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f)) + 90;
        if (degrees < 0) {
            degrees += 360;
        }
        // Rounding can give max itself: 359 degrees is 99.7 of 100, which rounds to 100.
        return (int) Math.round(degrees / 360 * max);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops an enclosing scrolling parent from taking the drag, so move events
                    // keep arriving here.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                tracking = true;
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The first touch jumps straight to its angle; the wrap guard in dragTo applies
                // only to later moves.
                setProgressInternal(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(progressAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a lift applies its final position; a cancel keeps the last progress.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    dragTo(progressAt(event.getX(), event.getY()));
                }
                setPressed(false);
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Crossing twelve o'clock while dragging stops at the end it came from.
     */
    private void dragTo(int value) {
        // The quarters use integer division: with max 100 they are 75 and 25. If progress is 90
        // and the finger crosses to 5, the value becomes 100; from 10 to 95 it becomes 0.
        if (progress > max * 3 / 4 && value < max / 4) {
            value = max;
        } else if (progress < max / 4 && value > max * 3 / 4) {
            value = 0;
        }
        setProgressInternal(value, true);
    }
}
