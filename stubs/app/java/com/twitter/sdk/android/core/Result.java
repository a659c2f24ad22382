package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit (not served): the data a successful request gives.
 */
public class Result<T> {
    /**
     * Only the data is kept; the kit's Result also carries the HTTP response.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
