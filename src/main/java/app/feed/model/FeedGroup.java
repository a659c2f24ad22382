/*
 * Plain data holder: a public list of feed ids, with no logic.
 */
package app.feed.model;

import java.util.List;

/**
 * A FeedGroup module's JsonData: the feeds whose items the module lists.
 */
public class FeedGroup {
    public List<Long> feedIds;
}
