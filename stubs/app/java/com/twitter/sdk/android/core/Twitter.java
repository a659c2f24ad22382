package com.twitter.sdk.android.core;

import android.util.Log;

/**
 * Stand-in for Twitter Kit (not served): keeps the configuration the app initialises it with.
 */
public class Twitter {
    private static volatile TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    /** The keys given at initialize; throws when the kit was not initialised. */
    public static TwitterAuthConfig getAuthConfig() {
        // This throws TwitterException; the kit reports use before initialisation with
        // IllegalStateException.
        if (config == null || config.authConfig == null)
            throw new TwitterException("Twitter is not initialized with an auth config");
        return config.authConfig;
    }

    /** Logs through the configured logger; in debug mode every message is written. */
    public static void log(int priority, String message) {
        TwitterConfig current = config;
        if (current != null && current.debug)
            Log.println(priority, "Twitter", message);
        else if (current != null && current.logger != null)
            current.logger.log(priority, message);
    }
}
