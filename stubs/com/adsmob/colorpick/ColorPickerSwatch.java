// Written for real here (the com.adsmob.colorpick library is not served): one round colour swatch
// of the ColorPickerDialog grid, with a check mark when it is the selected colour. A tap hands its
// colour to the OnColorSelectedListener.
package com.adsmob.colorpick;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;

        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackground(circle);

        if (checked) {
            TextView check = new TextView(context);
            check.setText("\u2713");
            check.setTextSize(22);
            check.setGravity(Gravity.CENTER);
            // Black on light colours, white on dark ones, so the mark stays visible.
            double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
            check.setTextColor(luminance > 0.6 ? Color.BLACK : Color.WHITE);
            addView(check, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        setContentDescription(String.format("#%06X%s", 0xFFFFFF & color, checked ? " selected" : ""));
        setOnClickListener(this);
    }

    public int getColor() {
        return color;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onColorSelected(color);
    }
}
