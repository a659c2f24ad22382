/*
 * Holds constants shared by the feed screens; the private constructor keeps it from being
 * instantiated.
 */
package app.feed.core;

public final class AppConstants {
    private AppConstants() {
    }

    /** What a feed list shows: a module's items, a search, a preview link, downloads or all. */
    public enum DisplayType { Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All }
}
