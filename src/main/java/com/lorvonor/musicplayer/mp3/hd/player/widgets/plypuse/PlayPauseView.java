/*
 * Draws a round button: a filled circle with a white icon, showing two pause bars after setPause
 * and a play triangle after setPlay. The setters update the content description and redraw only
 * when the state actually changes. drawableStateChanged redraws on press, so onDraw can draw the
 * circle at reduced alpha while pressed. Clicks do not switch the icon here; callers set the
 * state.
 */
package com.lorvonor.musicplayer.mp3.hd.player.widgets.plypuse;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round button that shows a play triangle (setPlay, while nothing plays) or two pause bars
 * (setPause, while playing), white on a filled circle.
 */
public class PlayPauseView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Both colours start the same, so the circle changes colour between states only after
     * setPlayPauseBackgroundColor gives different ones.
     */
    private int playBackgroundColor = 0xFF3F51B5;
    private int pauseBackgroundColor = 0xFF3F51B5;
    // true shows the pause bars
    private boolean showingPause;

    public PlayPauseView(Context context) {
        this(context, null);
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayPauseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Taking clicks lets the view track its pressed state, which drawableStateChanged and
        // onDraw use.
        setClickable(true);
        setFocusable(true);
        circlePaint.setStyle(Paint.Style.FILL);
        iconPaint.setStyle(Paint.Style.FILL);
        iconPaint.setColor(0xFFFFFFFF);
    }

    /**
     * The circle's colour while the play triangle shows, and while the pause bars show.
     */
    public void setPlayPauseBackgroundColor(int playColor, int pauseColor) {
        playBackgroundColor = playColor;
        pauseBackgroundColor = pauseColor;
        invalidate();
    }

    /**
     * Shows the play triangle.
     */
    public void setPlay() {
        // showingPause starts false, so setPlay does nothing until setPause has been called, and
        // no content description is set before then.
        if (showingPause) {
            showingPause = false;
            setContentDescription("play");
            invalidate();
        }
    }

    /**
     * Shows the pause bars.
     */
    public void setPause() {
        if (!showingPause) {
            showingPause = true;
            setContentDescription("pause");
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (56 * getResources().getDisplayMetrics().density);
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
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (radius <= 0) {
            return;
        }
        // setColor also resets the alpha to the colour's own, so the pressed alpha of 200 does not
        // remain after release.
        circlePaint.setColor(showingPause ? pauseBackgroundColor : playBackgroundColor);
        if (isPressed()) {
            circlePaint.setAlpha(200);
        }
        canvas.drawCircle(cx, cy, radius, circlePaint);

        // The icon fits in a square 80% of the radius wide, centred on the middle.
        float size = radius * 0.8f;
        if (showingPause) {
            // Each bar is 30% of size and the gap is 25%, so the pair spans 85% of size. For
            // example, radius 50 gives size 40, bars 12 wide and a gap of 10.
            float barWidth = size * 0.3f;
            float gap = size * 0.25f;
            float top = cy - size / 2f;
            float bottom = cy + size / 2f;
            canvas.drawRect(cx - gap / 2f - barWidth, top, cx - gap / 2f, bottom, iconPaint);
            canvas.drawRect(cx + gap / 2f, top, cx + gap / 2f + barWidth, bottom, iconPaint);
        } else {
            // The triangle is shifted right so it looks centred.
            float left = cx - size * 0.35f;
            path.reset();
            path.moveTo(left, cy - size / 2f);
            // The tip lies 0.87 of size to the right of the left edge, about √3/2 of the height,
            // so the triangle is close to equilateral; the tip ends 0.52 of size right of centre.
            path.lineTo(left + size * 0.87f, cy);
            path.lineTo(left, cy + size / 2f);
            path.close();
            canvas.drawPath(path, iconPaint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Any change of state, such as press or release, redraws so the isPressed check in onDraw
        // takes effect.
        super.drawableStateChanged();
        invalidate();
    }
}
