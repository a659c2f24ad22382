package com.twitter.sdk.android.core;

import android.util.Log;

/**
 * Stand-in for Twitter Kit (not served): writes the kit's messages at or above a log level.
 */
public class DefaultLogger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * The tag is fixed here; the kit's logger takes one with each message.
     */
    void log(int priority, String message) {
        if (priority >= logLevel)
            Log.println(priority, "Twitter", message);
    }
}
