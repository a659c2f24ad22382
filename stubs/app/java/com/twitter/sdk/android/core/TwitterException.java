package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit (not served): a request that failed.
 */
public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }

    public TwitterException(String message, Throwable cause) {
        super(message, cause);
    }
}
