package app.core.util;

import android.graphics.Color;

/** Colour helpers for text and icons drawn on the themed action bar. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The foreground colour (white or black) readable on the given background colour string. */
    public static int getIconColor(String backgroundColor) {
        return getTitleColor(Color.parseColor(backgroundColor));
    }

    /** White on dark backgrounds, black on light ones (perceived luminance, ITU-R BT.601). */
    public static int getTitleColor(int backgroundColor) {
        double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** Darkens (factor > 0) the colour by the given fraction, keeping its alpha. */
    public static int shadeColor(int color, double factor) {
        double keep = 1 - factor;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
