/*
 * Draws a circular gauge filled from the bottom to progressValue percent, with a sine-shaped water
 * surface that moves while the view is shown, and up to three lines of text on top. A Runnable
 * posted on the view advances the wave phase every 40 ms and posts itself again only while
 * isShown() is true. Attaching to a window and visibility changes remove any pending frame before
 * posting a new one, so frames do not pile up, and detaching stops them. Each onDraw rebuilds the
 * water path from the current phase and level and clips it to the circle.
 */
package com.lorvonor.musicplayer.mp3.hd.player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round gauge filled with water to the progress (0..100). The water's surface is a moving wave.
 * Three titles are drawn over it: the top one above the middle, the centre one in the middle and
 * the bottom one below it.
 */
public class WaveLoadingView extends View {

    /**
     * 40 ms between frames, about 25 frames a second.
     */
    private static final long FRAME_MS = 40;

    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();
    private String topTitle;
    private String centerTitle;
    private String bottomTitle;
    private int progressValue;
    // The wave's phase, moved on every frame.
    private float phase;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // At 0.15 rad a frame, a full 2π cycle takes about 42 frames, roughly 1.7 s. Wrapping
            // the value keeps the phase small.
            phase += 0.15f;
            if (phase > 2 * Math.PI) {
                phase -= (float) (2 * Math.PI);
            }
            invalidate();
            // The chain stops once this view or an ancestor is hidden; onVisibilityChanged or
            // onAttachedToWindow starts it again.
            if (isShown()) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public WaveLoadingView(Context context) {
        this(context, null);
    }

    public WaveLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        wavePaint.setStyle(Paint.Style.FILL);
        backPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
        textPaint.setColor(0xFF424242);
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
        centerTextPaint.setTextSize(13 * density);
        centerTextPaint.setColor(0xFF424242);
        setWaveColor(0xFF3F51B5);
    }

    public void setTopTitle(String title) {
        topTitle = title;
        invalidate();
    }

    public void setCenterTitle(String title) {
        centerTitle = title;
        invalidate();
    }

    public void setBottomTitle(String title) {
        bottomTitle = title;
        invalidate();
    }

    public void setWaveColor(int color) {
        wavePaint.setColor(color);
        // setAlpha after setColor replaces the colour's own alpha. The water is mostly opaque (200
        // of 255), the background tint is faint (40) and the border keeps the colour's alpha.
        wavePaint.setAlpha(200);
        backPaint.setColor(color);
        backPaint.setAlpha(40);
        borderPaint.setColor(color);
        invalidate();
    }

    /**
     * The water level, kept within 0..100.
     */
    public void setProgressValue(int progress) {
        progressValue = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // changedView may be an ancestor, so isShown() checks the whole chain before the animation
        // restarts.
        removeCallbacks(frame);
        if (visibility == VISIBLE && isShown()) {
            postDelayed(frame, FRAME_MS);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(frame);
        if (isShown()) {
            postDelayed(frame, FRAME_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (180 * getResources().getDisplayMetrics().density);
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
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - borderPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius, backPaint);

        // The water: from the bottom of the circle up to the level, with a sine wave on top.
        float top = cy - radius;
        float diameter = radius * 2;
        // level is the y of the water's surface: progress 0 puts it at the circle's bottom and 100
        // at its top. For example, with top at 0, radius 100 and progress 25, level is 150.
        float level = top + diameter * (1f - progressValue / 100f);
        // At 0 or 100 the surface is flat, so an empty gauge shows no water and a full one is
        // completely filled; otherwise the amplitude is 6% of the radius.
        float amplitude = progressValue > 0 && progressValue < 100 ? radius * 0.06f : 0f;
        wavePath.reset();
        float left = cx - radius;
        float right = cx + radius;
        wavePath.moveTo(left, cy + radius);
        // Samples the surface every 4 px. The angle grows by 4π across the diameter, so two full
        // waves span the circle, shifted along by phase.
        for (float x = left; x <= right; x += 4f) {
            double angle = phase + (x - left) / diameter * 4 * Math.PI;
            wavePath.lineTo(x, level + (float) (amplitude * Math.sin(angle)));
        }
        // The last sample can fall short of the right edge, so the surface is finished at right;
        // the path then goes down the right side and closes back along the bottom.
        wavePath.lineTo(right, level);
        wavePath.lineTo(right, cy + radius);
        wavePath.close();
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // The circle clip sits between save and restore, so the border and titles drawn afterwards
        // are not clipped.
        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawPath(wavePath, wavePaint);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius, borderPaint);

        // The top and bottom titles sit 45% of the radius from the centre and may use 1.5 radii of
        // width; the centre title gets 1.8 radii.
        drawTitle(canvas, topTitle, textPaint, cx, cy - radius * 0.45f, radius * 1.5f);
        drawTitle(canvas, centerTitle, centerTextPaint, cx, cy, radius * 1.8f);
        drawTitle(canvas, bottomTitle, textPaint, cx, cy + radius * 0.45f, radius * 1.5f);
    }

    /**
     * Draws text centred on (x, y), cut short with an ellipsis when wider than maxWidth.
     */
    private static void drawTitle(Canvas canvas, String text, Paint paint, float x, float y, float maxWidth) {
        if (text == null || text.length() == 0) {
            return;
        }
        String shown = text;
        if (paint.measureText(shown) > maxWidth) {
            // breakText counts the leading characters that fit in the room left after the
            // ellipsis. For example, maxWidth 100 and an ellipsis 8 wide leave 92.
            int count = paint.breakText(text, true, Math.max(0f, maxWidth - paint.measureText("\u2026")), null);
            shown = text.substring(0, Math.max(0, count)) + "\u2026";
        }
        // Moving the baseline by half of ascent plus descent puts the text's vertical middle on y
        // instead of its baseline.
        float baseline = y - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(shown, x, baseline, paint);
    }
}
