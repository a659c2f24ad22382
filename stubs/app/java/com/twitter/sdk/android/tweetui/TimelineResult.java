package com.twitter.sdk.android.tweetui;

import java.util.List;

/**
 * Stand-in for Twitter Kit (not served): the items a timeline load gave.
 */
public class TimelineResult<T> {
    /**
     * The kit's result also carries a TimelineCursor; only the items are kept here.
     */
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
