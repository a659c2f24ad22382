package com.twitter.sdk.android.tweetui;

/**
 * Stand-in for Twitter Kit (not served): a user's tweets, newest first.
 */
public class UserTimeline extends Timeline {
    final String screenName;
    final Integer maxItemsPerRequest;

    UserTimeline(String screenName, Integer maxItemsPerRequest) {
        this.screenName = screenName;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    @Override
    String request() {
        // Only builds the endpoint path; Twitter Kit's UserTimeline fetches tweets itself through
        // next and previous callbacks.
        return "statuses/user_timeline.json?screen_name=" + encode(screenName) + "&count=" + maxItemsPerRequest;
    }

    public static class Builder {
        private String screenName;
        private Integer maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
