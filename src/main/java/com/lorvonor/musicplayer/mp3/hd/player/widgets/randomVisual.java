package com.lorvonor.musicplayer.mp3.hd.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.util.Random;

/**
 * Marks the playing row: three bars standing on the bottom edge. While started they jump to random
 * heights a few times a second; stopped, they stand still at their last heights.
 */
public class randomVisual extends AppCompatImageView {

    private static final int BARS = 3;
    private static final long FRAME_MS = 150;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    // Bar heights as fractions of the view's height.
    private final float[] levels = new float[]{0.45f, 0.8f, 0.6f};
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            for (int i = 0; i < BARS; i++) {
                levels[i] = 0.2f + 0.8f * random.nextFloat();
            }
            invalidate();
            if (isShown()) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public randomVisual(Context context) {
        super(context);
        init();
    }

    public randomVisual(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public randomVisual(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        barPaint.setColor(0xFF33B5E5);
        barPaint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        if (barPaint.getColor() != color) {
            barPaint.setColor(color);
            invalidate();
        }
    }

    public void startVisual() {
        if (running) {
            return;
        }
        running = true;
        removeCallbacks(frame);
        post(frame);
    }

    public void stopVisual() {
        running = false;
        removeCallbacks(frame);
        invalidate();
    }

    @Override
    protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // A hidden indicator stops posting frames, and picks up again when shown.
        removeCallbacks(frame);
        if (running && visibility == VISIBLE && isShown()) {
            post(frame);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Bars and gaps share the width: three bars with a gap half a bar wide between them.
        float barWidth = width / (BARS + (BARS - 1) * 0.5f);
        float gap = barWidth * 0.5f;
        float bottom = top + height;
        for (int i = 0; i < BARS; i++) {
            float x = left + i * (barWidth + gap);
            canvas.drawRect(x, bottom - height * levels[i], x + barWidth, bottom, barPaint);
        }
    }
}
