package com.lorvonor.musicplayer.mp3.hd.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorvonor.musicplayer.mp3.hd.player.MyApplication;

/**
 * A round knob, 0..100. The track runs clockwise over 270 degrees from the lower left to the lower
 * right; the part up to the progress is drawn in the app's secondary colour, and the number sits
 * in the middle. Touching or dragging round the knob sets the progress from the angle.
 */
public class Croller extends View {

    public interface onProgressChangedListener {
        void onProgressChanged(Croller croller, int progress);
    }

    private static final int MAX = 100;
    // Canvas angles: 0 is three o'clock, growing clockwise. The track starts at 135 (lower left).
    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int progress;
    private onProgressChangedListener listener;

    public Croller(Context context) {
        this(context, null);
    }

    public Croller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Croller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(6 * density);
        trackPaint.setColor(0x55FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(6 * density);
        knobPaint.setStyle(Paint.Style.FILL);
        knobPaint.setColor(0xFF303030);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setStrokeWidth(3 * density);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
        setClickable(true);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sets the progress, kept within 0..100, and tells the listener when it changes.
     */
    public void setProgress(int value) {
        int clamped = Math.max(0, Math.min(MAX, value));
        if (clamped == progress) {
            return;
        }
        progress = clamped;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress);
        }
    }

    public void setOnProgressChangedListener(onProgressChangedListener listener) {
        this.listener = listener;
    }

    private int accentColor() {
        try {
            return MyApplication.getSecondaryColor();
        } catch (Throwable t) {
            return 0xFFFF4081;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (120 * getResources().getDisplayMetrics().density);
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - trackPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        int accent = accentColor();
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP, false, trackPaint);
        progressPaint.setColor(accent);
        float sweep = SWEEP * progress / MAX;
        if (sweep > 0) {
            canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        }

        float knobRadius = radius * 0.72f;
        canvas.drawCircle(cx, cy, knobRadius, knobPaint);
        // The mark on the knob points at the progress.
        double angle = Math.toRadians(START_ANGLE + sweep);
        markPaint.setColor(accent);
        canvas.drawLine(cx + (float) (knobRadius * 0.55f * Math.cos(angle)),
                cy + (float) (knobRadius * 0.55f * Math.sin(angle)),
                cx + (float) (knobRadius * 0.9f * Math.cos(angle)),
                cy + (float) (knobRadius * 0.9f * Math.sin(angle)), markPaint);
        float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(progress), cx, textY, textPaint);
    }

    /**
     * The progress for a touch point. Points in the gap at the bottom go to the nearer end.
     */
    private int progressAt(float x, float y) {
        double degrees = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // Degrees clockwise from the start of the track, 0..360.
        double fromStart = (degrees - START_ANGLE + 720) % 360;
        if (fromStart > SWEEP) {
            // In the gap: the left half (just before the start) is 0, the right half is 100.
            return fromStart > SWEEP + (360 - SWEEP) / 2 ? 0 : MAX;
        }
        return (int) Math.round(fromStart / SWEEP * MAX);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                setProgress(progressAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(progressAt(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                dragTo(progressAt(event.getX(), event.getY()));
                setPressed(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A drag does not leap across the gap at the bottom: from near one end it stays at that end.
     */
    private void dragTo(int value) {
        if ((value == 0 || value == MAX) && Math.abs(value - progress) > MAX / 2) {
            value = progress < MAX / 2 ? 0 : MAX;
        }
        setProgress(value);
    }
}
