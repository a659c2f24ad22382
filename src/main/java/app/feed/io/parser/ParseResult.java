/*
 * Immutable pair of outcome and feed returned by FeedParser.parse. The feed is the one passed in,
 * so on NoChange it comes back untouched.
 */
package app.feed.io.parser;

import com.appyet.data.Feed;

/**
 * What a parser made of a feed's link: Success with the feed and its items, NoChange when the
 * server has nothing newer than the last download, or Failed.
 */
public class ParseResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public ParseResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }
}
