package com.twitter.sdk.android.tweetui;

/**
 * Stand-in for Twitter Kit (not served): the tweets whose text contains a query.
 */
public class SearchTimeline extends Timeline {
    final String query;

    SearchTimeline(String query) {
        this.query = query;
    }

    @Override
    String request() {
        // The query is sent as given; the kit adds -filter:retweets to it.
        return "search/tweets.json?q=" + encode(query);
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query);
        }
    }
}
