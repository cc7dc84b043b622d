/*
 * Draws a smooth shape through a series of values on a 0–100 scale. The values are spaced evenly
 * across the view's padded width, with 0 at the bottom and 100 at the top. setChartData copies the
 * series and requests a redraw. onDraw then builds a cubic Bézier path whose control points come
 * from each point's neighbours.
 */
package com.lorvonor.musicplayer.mp3.hd.player.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lorvonor.musicplayer.mp3.hd.player.abyutils;

public class LineChartView extends View {

    private static final int[] niceSteps = new int[]{1, 2, 5};
    private float[] chartData;
    private final Paint paint = new Paint();
    private Path path = new Path();

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Shadow layers on paths are drawn only when the view uses software rendering.
        if (abyutils.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(abyutils.dptopx(context, 2));
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setShadowLayer(4, 3, 3, 0x81000000);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Maps 0 to the bottom padding edge and 100 to the top one. For example, with height 200, top
     * padding 10 and bottom 0, a value of 50 maps to 200 - 100 + 10 = 110.
     */
    private float mapY(float val) {
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        return height - val / 100 * height + getPaddingTop();
    }

    /**
     * Clamps neighbour indices at the ends so the first and last points use themselves in place of
     * a missing neighbour.
     */
    private int clampIndex(int index) {
        if (index > chartData.length - 1) {
            index = chartData.length - 1;
        } else if (index < 0) {
            index = 0;
        }
        return index;
    }

    /**
     * Spreads indices evenly. For example, with 5 points and a width of 400, index 2 maps to 400 ×
     * 2/4 = 200 plus the left padding.
     */
    private float mapX(float index) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return width * (index / (chartData.length - 1)) + getPaddingLeft();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (chartData == null || chartData.length <= 0) {
            return;
        }
        path.reset();
        Path path = new Path();
        path.moveTo(mapX(0), mapY(chartData[0]));
        for (int i = 0; i < chartData.length - 1; i++) {
            float firstPointX = mapX(i);
            float firstPointY = mapY(chartData[i]);
            float lastPointX = mapX(i + 1);
            float lastPointY = mapY(chartData[clampIndex(i + 1)]);
            float pointX2 = mapX(clampIndex(i + 2));
            float pointY2 = mapY(chartData[clampIndex(i + 2)]);
            float pointX0 = mapX(clampIndex(i - 1));
            float pointY0 = mapY(chartData[clampIndex(i - 1)]);

            float smoothness = 0.2f;

            // Each control point is offset by 0.2 of the vector between the neighbours on either
            // side. This keeps the curve's slope continuous through every data point.
            path.cubicTo(
                    firstPointX + (lastPointX - pointX0) * smoothness,
                    firstPointY + (lastPointY - pointY0) * smoothness,
                    lastPointX - (pointX2 - firstPointX) * smoothness,
                    lastPointY - (pointY2 - firstPointY) * smoothness,
                    lastPointX,
                    lastPointY);
        }
        // Closing joins the last point back to the first.
        path.close();
        this.path = path;
        canvas.drawPath(this.path, paint);
    }

    public void setChartData(float[] newData) {
        // A copy is stored so later changes to the caller's array do not affect the chart.
        chartData = newData.clone();
        invalidate();
    }
}
