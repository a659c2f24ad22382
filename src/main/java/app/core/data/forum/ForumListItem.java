/*
 * Topic rows use the inherited TopicItem fields; type tells a caller which of the two kinds a row
 * is.
 */
package app.core.data.forum;

/**
 * A row of a forum topic list: a topic, with the topic's fields, or a forum.
 */
public class ForumListItem extends TopicItem {
    public enum ForumListItemType { Forum, Topic }

    public ForumListItemType type;
    public String forumName;
    public String forumDescription;
    public String lastPostTitle;
}
