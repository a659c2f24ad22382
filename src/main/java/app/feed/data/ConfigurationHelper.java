/*
 * Static-only holder: apply takes an activity and leaves it unchanged, and the private constructor
 * prevents instances.
 */
package app.feed.data;

import android.app.Activity;

/**
 * Re-applies the app's own configuration to an activity after a configuration change. The app
 * keeps none beyond the system's (no language or font setting of its own), so there is nothing to
 * re-apply.
 */
public final class ConfigurationHelper {
    private ConfigurationHelper() {
    }

    public static void apply(Activity activity) {
    }
}
