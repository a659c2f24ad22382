package app.core.common;

public final class AppTypes {
    private AppTypes() {
    }

    public enum AnalyticsScreen { FeedArticleView }
}
