/*
 * Carries one feed item between the parser, the database and the list. SyncManager fills in feed,
 * guid and pubDate, then stores the item and sets flag to New when the database doesn't know it
 * yet. compare tells whether a reloaded copy differs in what a row shows, and applyChange copies
 * that state over. The public fields carry download and playback progress that never reach the
 * database, and getMediaUrl turns the enclosure link into the Uri that downloads are keyed by.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * An item of a feed (a row of the FeedItem table), with its enclosure and its read, star and
 * deleted state. The public fields are the list's view state and are not stored.
 */
public class FeedItem {
    /** New marks an item the last sync stored; a full reload of the list clears it. */
    public enum FlagEnum { None, New }

    /** The download's state (ExoPlayer's Download.state), or -1 while there is none. */
    public int DownloadState = -1;
    /**
     * View state only, like the fields around it: neither compare nor applyChange looks at it.
     */
    public float PercentDownloaded;
    /**
     * True for the item loaded in the player; playState then holds that player's state.
     */
    public boolean isPlaying;
    /** The player's state while this item plays, as appContext.playingState. */
    public int playState;

    private Long feedItemId;
    /**
     * Set by SyncManager.prepareFeedItem to the feed the item was parsed from; applyChange leaves
     * it as it was.
     */
    private Feed feed;
    /**
     * Not null once stored: prepareFeedItem falls back to the link, then the title, and
     * processFeedItems drops items still without one.
     */
    private String guid;
    private String title;
    private String link;
    private String description;
    /**
     * An item parsed without a date gets the time prepareFeedItem ran, that is, the moment of the
     * sync that first parsed it.
     */
    private Date pubDate;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    private Long enclosureLength;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Defaults to None; processFeedItems sets New only on items it adds to the database.
     */
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(Long feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Feed getFeed() {
        return feed;
    }

    public void setFeed(Feed feed) {
        this.feed = feed;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getEnclosureLink() {
        return enclosureLink;
    }

    public void setEnclosureLink(String enclosureLink) {
        this.enclosureLink = enclosureLink;
    }

    public String getEnclosureType() {
        return enclosureType;
    }

    public void setEnclosureType(String enclosureType) {
        this.enclosureType = enclosureType;
    }

    /** The enclosure's size in bytes. */
    public Long getEnclosureLength() {
        return enclosureLength;
    }

    public void setEnclosureLength(Long enclosureLength) {
        this.enclosureLength = enclosureLength;
    }

    /** The enclosure's play time in seconds. */
    public Integer getEnclosureDuration() {
        return enclosureDuration;
    }

    public void setEnclosureDuration(Integer enclosureDuration) {
        this.enclosureDuration = enclosureDuration;
    }

    /** How far the enclosure was played, in seconds. */
    public Integer getEnclosureCurrentPosition() {
        return enclosureCurrentPosition;
    }

    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) {
        this.enclosureCurrentPosition = enclosureCurrentPosition;
    }

    /** The enclosure's address, which downloads and playback go by; null without one. */
    public Uri getMediaUrl() {
        // Uri.parse accepts any non-null string without checking it, so only a missing enclosure
        // link gives null.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    public boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean getIsStar() {
        return isStar;
    }

    public void setIsStar(boolean isStar) {
        this.isStar = isStar;
    }

    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public FlagEnum getFlag() {
        return flag;
    }

    public void setFlag(FlagEnum flag) {
        this.flag = flag;
    }

    /**
     * True when the stored state that the list shows (read, star, deleted, play position) is the
     * same in both items.
     */
    public boolean compare(FeedItem other, ApplicationContext appContext) {
        // Objects.equals keeps a null play position from throwing and counts two nulls as equal.
        // Title, flag and the public view fields take no part, so items that differ only there
        // compare true.
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /**
     * Takes over the stored state of a newer copy of this item.
     */
    public void applyChange(FeedItem newer) {
        // Copies exactly the fields compare checks, so afterwards compare with newer is true; id,
        // feed, text and flag stay those of this item.
        isRead = newer.isRead;
        isStar = newer.isStar;
        isDeleted = newer.isDeleted;
        enclosureCurrentPosition = newer.enclosureCurrentPosition;
    }
}
