/*
 * One call tints a menu item's icon in place; an item without an icon is left alone.
 */
package app.core.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a menu item's icon with a colour resource.
 */
public final class MenuIconTinter {
    private MenuIconTinter() {
    }

    public static void tint(Context context, MenuItem item, int colorResId) {
        Drawable icon = item.getIcon();
        if (icon == null)
            return;
        // mutate keeps the tint off other drawables sharing the same resource state, and wrap lets
        // DrawableCompat apply the tint on older platform versions.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorResId));
        item.setIcon(icon);
    }
}
