package com.twitter.sdk.android.tweetui;

/**
 * Stand-in for Twitter Kit (not served): the tweets of a collection.
 */
public class CollectionTimeline extends Timeline {
    final Long id;

    CollectionTimeline(Long id) {
        this.id = id;
    }

    @Override
    String request() {
        return "collections/entries.json?id=" + id;
    }

    public static class Builder {
        private Long id;

        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        /**
         * A null id is not rejected here; the kit's build throws IllegalStateException.
         */
        public CollectionTimeline build() {
            return new CollectionTimeline(id);
        }
    }
}
