/*
 * Shows an image that runs a 400 ms shine whenever it is set checked while on screen. setChecked
 * keeps the flag, mirrors it in the view's selected state and starts shine(). shine() runs an
 * animator whose updates scale the view and write shineProgress. onDraw reads shineProgress to
 * draw a ring of dots that grows and fades, and -1 means no ring. Detaching cancels the animator
 * and clears the progress, so a view that is attached again draws no leftover ring.
 */
package com.lorvonor.musicplayer.mp3.hd.player.widgets.shnebtn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image button with a checked state. Turning it on while it is shown pops the image and sends a
 * ring of dots out from it, in the colour of the image's colour filter.
 */
public class ShineButton extends AppCompatImageView {

    private static final int DOTS = 8;
    private static final long SHINE_MS = 400;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept apart from the selected state so that setChecked can ignore a call that sets the value
     * it already has.
     */
    private boolean checked;
    // 0..1 while the shine runs, -1 otherwise
    private float shineProgress = -1f;
    private ValueAnimator shineAnimator;

    public ShineButton(Context context) {
        super(context);
    }

    public ShineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShineButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // A repeated value changes nothing, so it neither restarts the shine nor touches the
        // selected state.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        setSelected(checked);
        // Only turning on starts the shine, and only while the view is shown. Turning off leaves a
        // shine that is already running to finish.
        if (checked && isShown()) {
            shine();
        }
    }

    private void shine() {
        // A new shine replaces one that is still running, so only one animator writes
        // shineProgress and the scale.
        if (shineAnimator != null) {
            shineAnimator.cancel();
        }
        shineAnimator = ValueAnimator.ofFloat(0f, 1f);
        shineAnimator.setDuration(SHINE_MS);
        shineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shineProgress = (Float) animation.getAnimatedValue();
                // The image grows to 1.2 and back during the shine.
                float scale = 1f + 0.2f * (float) Math.sin(Math.PI * shineProgress);
                setScaleX(scale);
                setScaleY(scale);
                // The last frame sets the sentinel back to -1 so onDraw stops drawing dots, and it
                // sets the scale to exactly 1.
                if (shineProgress >= 1f) {
                    shineProgress = -1f;
                    setScaleX(1f);
                    setScaleY(1f);
                }
                invalidate();
            }
        });
        shineAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (shineAnimator != null) {
            shineAnimator.cancel();
            shineAnimator = null;
        }
        shineProgress = -1f;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shineProgress < 0f) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        // The ring grows from 40% to 100% of half the shorter side. Example: a 100×60 view gives
        // maxRadius 30; at progress 0.5 the radius is 21 and the dot radius is max(1, 1.2) = 1.2.
        float radius = maxRadius * (0.4f + 0.6f * shineProgress);
        float dotRadius = Math.max(1f, maxRadius * 0.08f * (1f - shineProgress));
        // White dots through the image's colour filter come out in the tint colour.
        dotPaint.setColor(getColorFilter() != null ? 0xFFFFFFFF : 0xFFFF4081);
        dotPaint.setColorFilter(getColorFilter());
        // Fades from 255 to 0; at progress 0.5 the alpha is 127.
        dotPaint.setAlpha((int) (255 * (1f - shineProgress)));
        for (int i = 0; i < DOTS; i++) {
            // The eight dots sit 45° apart, starting on the right of the centre.
            double angle = 2 * Math.PI * i / DOTS;
            canvas.drawCircle(cx + (float) (radius * Math.cos(angle)),
                    cy + (float) (radius * Math.sin(angle)), dotRadius, dotPaint);
        }
    }
}
