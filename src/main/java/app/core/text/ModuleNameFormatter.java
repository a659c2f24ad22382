/*
 * Normalises a module name for display: null becomes an empty string, and any other name loses its
 * leading and trailing whitespace.
 */
package app.core.text;

import android.content.Context;

/**
 * A module's name as titles and tabs show it.
 */
public final class ModuleNameFormatter {
    private ModuleNameFormatter() {
    }

    public static String format(Context context, String name) {
        return name == null ? "" : name.trim();
    }
}
