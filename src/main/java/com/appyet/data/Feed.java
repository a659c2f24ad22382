/*
 * Holds one feed's stored fields plus the items of its latest parse. SyncManager reads moduleId to
 * pick which feeds a module sync covers, clears lastModified on a forced sync, records feedType
 * once a parser succeeds, and hands feedItems to processFeedItems, which edits that list in place.
 */
package com.appyet.data;

import java.util.List;

/**
 * A feed (a row of the Feed table): one link that a module's items are downloaded from.
 */
public class Feed {
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    /**
     * Compared with Long.equals in SyncManager.syncModule, so a feed with a null module id is only
     * reached by a sync of all feeds.
     */
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    /**
     * Once set, syncs run only the matching parser; while it is null SyncManager tries RSS, then
     * Atom, then RDF.
     */
    private FeedTypeEnum feedType;
    private String lastModified;
    /**
     * Must be a list that allows removal through its iterator, since SyncManager drops repeated
     * and guid-less items from it in place.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    /** RSS, ATOM or RDF once a parser has read the feed; null before. */
    public FeedTypeEnum getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedTypeEnum feedType) {
        this.feedType = feedType;
    }

    /** The server's Last-Modified of the last download, sent back as If-Modified-Since. */
    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    /** The items of the last parse. */
    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }
}
