package com.twitter.sdk.android.core.models;

/**
 * Stand-in for Twitter Kit (not served): one tweet as the Twitter API stand-in returns it.
 */
public class Tweet {
    public long id;
    /**
     * The kit keeps the author's screen name in the tweet's user, not on the tweet.
     */
    public String screenName;
    public String text;
    public String createdAt;
}
