package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit (not served): what a request reports, on the main thread.
 */
public abstract class Callback<T> {
    /**
     * Unlike the kit's class, this does not implement Retrofit's Callback.
     */
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
