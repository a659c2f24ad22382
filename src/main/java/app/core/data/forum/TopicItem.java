/*
 * Plain data that ForumService fills from one reply entry; fields the reply lacks keep their Java
 * defaults.
 */
package app.core.data.forum;

import java.util.Date;

/**
 * A forum topic as the forum service returns it.
 */
public class TopicItem {
    /**
     * Read as a plain string, as is forumId; buildTopicUrl puts both into the web address.
     */
    public String topicId;
    public String forumId;
    public String topicForumName;
    public String title;
    public String authorName;
    public String authorDisplayName;
    public String authorUserName;
    public String avatarUrl;
    public String shortContent;
    public String topicUrl;
    public String lastPostId;
    public String lastPostUserId;
    public String lastPostUserName;
    public String lastPostSnippet;
    public String lastPostTime;
    /** The last post's date; fallbackDate is the topic's own. */
    public Date date;
    public Date fallbackDate;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean isSticky;
    /**
     * True sends buildTopicUrl to the announcement path, which leaves out the forum id.
     */
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isRead;
    public boolean isSubscribed;
    public boolean isHot;
}
