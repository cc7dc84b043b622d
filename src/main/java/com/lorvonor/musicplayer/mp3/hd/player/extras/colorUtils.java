package com.lorvonor.musicplayer.mp3.hd.player.extras;

import android.graphics.Color;

/**
 * Lightens or darkens an ARGB colour by a fraction, keeping its alpha.
 */
public class colorUtils {

    /**
     * Moves each channel the given fraction of the way to white: 0 keeps the colour, 1 gives
     * white.
     */
    public static int lighten(int color, double fraction) {
        fraction = clamp(fraction);
        int red = (int) Math.round(Color.red(color) + (255 - Color.red(color)) * fraction);
        int green = (int) Math.round(Color.green(color) + (255 - Color.green(color)) * fraction);
        int blue = (int) Math.round(Color.blue(color) + (255 - Color.blue(color)) * fraction);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Scales each channel down by the fraction: 0 keeps the colour, 1 gives black.
     */
    public static int darken(int color, double fraction) {
        fraction = clamp(fraction);
        int red = (int) Math.round(Color.red(color) * (1 - fraction));
        int green = (int) Math.round(Color.green(color) * (1 - fraction));
        int blue = (int) Math.round(Color.blue(color) * (1 - fraction));
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    private static double clamp(double fraction) {
        return Math.max(0d, Math.min(1d, fraction));
    }
}
