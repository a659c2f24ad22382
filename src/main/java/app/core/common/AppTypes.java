/*
 * Holds app-wide enums in a class that can't be instantiated.
 */
package app.core.common;

public final class AppTypes {
    private AppTypes() {
    }

    public enum AnalyticsScreen { FeedArticleView }

    /** Which topics a forum topic list shows. */
    public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }
}
