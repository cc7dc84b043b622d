/*
 * Draws a live waveform. The Visualizer's capture callback copies each waveform into a buffer
 * under a lock and posts a redraw. onDraw builds a path from that buffer under the same lock.
 * Capture starts only after setupVisualizerFx is called with a session id. releaseVisualizerFx,
 * which detaching from the window also runs, stops the capture and clears the buffer, so a flat
 * line is drawn. setEnabled passes the view's enabled state on to the capture.
 */
package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the waveform of an audio session, as android.media.audiofx.Visualizer captures it, as a
 * line across the view. Enabling or disabling the view turns the capture on or off.
 */
public class wizlr extends View {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Guards visualizer and waveform, which the capture callback and the drawing code share.
     */
    private final Object lock = new Object();
    private Visualizer visualizer;
    /**
     * The latest capture, or null when there is none.
     */
    private byte[] waveform;

    private final Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
            if (bytes == null) {
                return;
            }
            synchronized (lock) {
                // The buffer is reused while the capture size stays the same and is reallocated
                // only when it changes.
                if (waveform == null || waveform.length != bytes.length) {
                    waveform = new byte[bytes.length];
                }
                System.arraycopy(bytes, 0, waveform, 0, bytes.length);
            }
            // postInvalidate can be called from any thread, unlike invalidate.
            postInvalidate();
        }

        @Override
        public void onFftDataCapture(Visualizer v, byte[] bytes, int samplingRate) {
        }
    };

    public wizlr(Context context) {
        this(context, null);
    }

    public wizlr(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public wizlr(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        linePaint.setColor(0xFFFFFFFF);
    }

    /**
     * Starts capturing the waveform of the session. Any earlier capture is released first. The
     * capture size is the largest the device offers, when it says.
     */
    public void setupVisualizerFx(int audioSessionId) {
        // Leaves at most one Visualizer held by the view.
        releaseVisualizerFx();
        // The constructor may throw. It sits outside the try, so nothing needs releasing in that
        // case.
        Visualizer fx = new Visualizer(audioSessionId);
        try {
            int[] range = Visualizer.getCaptureSizeRange();
            // range[1] is the largest capture size.
            if (range != null && range.length > 1 && range[1] > 0) {
                fx.setCaptureSize(range[1]);
            }
            int maxRate = Visualizer.getMaxCaptureRate();
            // Rates are in milliHertz: half the maximum, or 10 captures a second when unknown.
            int rate = maxRate > 0 ? maxRate / 2 : 10000;
            // Worked example: a maximum of 20000 mHz gives 10000, that is 10 waveform captures a
            // second.
            fx.setDataCaptureListener(captureListener, rate, true, false);
            // Capture runs now only if the view is enabled. Later setEnabled calls turn it on and
            // off.
            fx.setEnabled(isEnabled());
        } catch (RuntimeException e) {
            // Frees a half-configured Visualizer before the error is rethrown. The field stays
            // null.
            fx.release();
            throw e;
        }
        synchronized (lock) {
            // Published only once fully configured.
            visualizer = fx;
        }
    }

    public void setColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    /**
     * Stops the capture and frees the Visualizer. The view then draws a flat line.
     */
    public void releaseVisualizerFx() {
        Visualizer fx;
        synchronized (lock) {
            fx = visualizer;
            visualizer = null;
            // Taken out under the lock, then stopped and released after the lock is let go.
            waveform = null;
        }
        if (fx != null) {
            try {
                fx.setEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            fx.release();
        }
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Done first, so isEnabled in a later setupVisualizerFx sees the new state.
        super.setEnabled(enabled);
        Visualizer fx;
        synchronized (lock) {
            fx = visualizer;
        }
        if (fx != null) {
            try {
                fx.setEnabled(enabled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // After reattaching, setupVisualizerFx must be called again.
        releaseVisualizerFx();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float mid = height / 2f;
        path.reset();
        synchronized (lock) {
            // Fewer than two samples would make n - 1 zero in the x step, so a flat middle line is
            // drawn instead.
            if (waveform == null || waveform.length < 2) {
                path.moveTo(0, mid);
                path.lineTo(width, mid);
            } else {
                // Samples are unsigned 8 bit: 128 is silence, 0 and 255 the extremes.
                int n = waveform.length;
                for (int i = 0; i < n; i++) {
                    // The first sample lands at x 0 and the last at x width.
                    float x = width * i / (float) (n - 1);
                    // Worked example with height 100 (mid 50): unsigned 128 becomes 0 and gives y
                    // 50. Unsigned 192 becomes 64 and gives y 75. Unsigned 0 becomes -128 and
                    // gives y 0, the top.
                    float y = mid + ((byte) (waveform[i] + 128)) * mid / 128f;
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
            }
        }
        canvas.drawPath(path, linePaint);
    }
}
