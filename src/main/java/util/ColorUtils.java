package util;

import android.graphics.Color;

/** Picks a readable text colour (white or black) for a background colour. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** Color.WHITE for a dark "#RRGGBB" colour, Color.BLACK for a light one. */
    public static int getContrastColor(String hex) {
        return textColorFor(Color.parseColor(hex));
    }

    /** Color.WHITE for a dark colour, Color.BLACK for a light one, by perceived luminance. */
    public static int textColorFor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
