/*
 * Picks black or white text for a background by its weighted brightness.
 */
package app.core.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The text colour that reads on the given background: Color.WHITE (-1) on a dark colour,
     * Color.BLACK on a light one. An unparsable colour string throws IllegalArgumentException.
     */
    public static int getContrastColor(String color) {
        // Accepts the forms Color.parseColor takes, such as #RRGGBB.
        return getContrastColor(Color.parseColor(color));
    }

    public static int getContrastColor(int color) {
        // Example: pure red weighs 0.299, under 0.5, so it gets white; pure green weighs 0.587, so
        // it gets black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
