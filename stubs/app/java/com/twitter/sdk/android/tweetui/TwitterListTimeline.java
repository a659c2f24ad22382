package com.twitter.sdk.android.tweetui;

/**
 * Stand-in for Twitter Kit (not served): the tweets of a list, named by its slug and its
 * owner's screen name.
 */
public class TwitterListTimeline extends Timeline {
    final String slug;
    final String ownerScreenName;

    TwitterListTimeline(String slug, String ownerScreenName) {
        this.slug = slug;
        this.ownerScreenName = ownerScreenName;
    }

    @Override
    String request() {
        return "lists/statuses.json?slug=" + encode(slug) + "&owner_screen_name=" + encode(ownerScreenName);
    }

    public static class Builder {
        private String slug;
        private String ownerScreenName;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        /**
         * A null slug or owner is not rejected here; the kit's build throws IllegalStateException
         * without a list id or a slug and owner pair.
         */
        public TwitterListTimeline build() {
            return new TwitterListTimeline(slug, ownerScreenName);
        }
    }
}
