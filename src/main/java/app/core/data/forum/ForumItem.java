/*
 * Plain data built by ForumService from get_forums or get_subscribed_forums replies.
 */
package app.core.data.forum;

/**
 * A forum of a forum module. Root forums have the parentForumId ForumService.ROOT_FORUM_ID.
 */
public class ForumItem {
    /**
     * Matched with equals by ForumService.getForum.
     */
    public String forumId;
    public String parentForumId;
    public String name;
    public String description;
    public String lastPostTitle;
    public boolean hasChildren;
    public boolean isRead;
}
