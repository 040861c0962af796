package support;

import android.graphics.Color;

/** Small colour arithmetic. */
public final class ColorMath {

    private ColorMath() {
    }

    /** Moves each RGB channel toward black by the fraction (0..1); alpha is kept. */
    public static int darken(int color, double fraction) {
        double keep = 1.0 - Math.max(0.0, Math.min(1.0, fraction));
        return Color.argb(Color.alpha(color),
                (int) Math.round(Color.red(color) * keep),
                (int) Math.round(Color.green(color) * keep),
                (int) Math.round(Color.blue(color) * keep));
    }
}
