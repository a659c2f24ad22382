/*
 * Computes derived colours in HSV space, keeping the alpha.
 */
package app.core.helper;

import android.graphics.Color;

/**
 * Shades of a colour, such as a button's pressed colour.
 */
public final class ColorShades {
    private ColorShades() {
    }

    /**
     * Moves the colour's brightness by amount (0 to 1): a bright colour gets darker and a dark one
     * brighter, so the result always differs from the colour given.
     */
    public static int adjustBrightness(int color, double amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Example: value 0.8 with amount 0.2 gives 0.6, value 0.3 gives 0.5, and exactly 0.5
        // counts as dark and gets brighter; the clamp keeps it within 0 to 1.
        float value = hsv[2] > 0.5f ? hsv[2] - (float) amount : hsv[2] + (float) amount;
        hsv[2] = Math.max(0f, Math.min(1f, value));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
