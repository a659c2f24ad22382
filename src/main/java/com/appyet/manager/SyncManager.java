/*
 * Runs feed syncs on one daemon background thread, queued in call order. Each sync walks the
 * stored feeds and parses each one that matches. It then writes the feed back, completes the
 * feed's items and hands them to processFeedItems, which stores the new ones. Once all feeds are
 * done, the broadcast is posted to the main thread, whatever failed along the way.
 */
package com.appyet.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.util.ErrorLogger;
import app.feed.io.parser.AtomParser;
import app.feed.io.parser.FeedParser;
import app.feed.io.parser.ParseResult;
import app.feed.io.parser.RdfParser;
import app.feed.io.parser.RssParser;

/**
 * Downloads the feeds on a background thread, one sync after the other, stores their new items
 * and broadcasts appContext.downloadAction when a sync ends.
 */
public class SyncManager {
    private final ApplicationContext appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the queued syncs one at a time, so two syncs never interleave; as a daemon
     * it doesn't keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SyncManager");
        thread.setDaemon(true);
        return thread;
    });

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void syncAll(boolean force) {
        syncModule(null, force);
    }

    /**
     * Syncs the feeds of one module (all feeds for null). Without force, a feed the server
     * reports unchanged is skipped.
     */
    public void syncModule(Long moduleId, boolean force) {
        executor.execute(() -> {
            for (Feed feed : appContext.database.getFeeds()) {
                if (moduleId == null || moduleId.equals(feed.getModuleId())) {
                    try {
                        // Catching per feed lets a feed that throws be logged and skipped while
                        // the module's other feeds still sync.
                        syncFeed(feed, force);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }
            // Sent once per sync even when every feed failed or none matched the module, so it
            // doesn't mean new items arrived.
            mainHandler.post(() -> appContext.sendBroadcast(new Intent(appContext.downloadAction)));
        });
    }

    private void syncFeed(Feed feed, boolean force) {
        // Clearing Last-Modified drops the If-Modified-Since check, so the feed is downloaded and
        // parsed in full.
        if (force)
            feed.setLastModified(null);
        // A feed of known type is read by its parser; otherwise each is tried in turn.
        FeedParser[] parsers = {new RssParser(appContext), new AtomParser(appContext), new RdfParser(appContext)};
        Feed.FeedTypeEnum[] types = {Feed.FeedTypeEnum.RSS, Feed.FeedTypeEnum.ATOM, Feed.FeedTypeEnum.RDF};
        ParseResult result = null;
        // The loop stops at the first result that is not Failed. For example, with type null, RSS
        // fails and Atom succeeds: the type becomes ATOM and RDF isn't tried. With type ATOM, only
        // the Atom parser runs.
        for (int i = 0; i < parsers.length && (result == null || result.getStatus() == ParseResult.Status.Failed); i++) {
            if (feed.getFeedType() == null || feed.getFeedType() == types[i]) {
                result = parsers[i].parse(feed);
                if (result.getStatus() == ParseResult.Status.Success)
                    feed.setFeedType(types[i]);
            }
        }
        // Any status but Success ends the sync of this feed here, whether all parsers failed or
        // the parser reported something else, and nothing is written.
        if (result == null || result.getStatus() != ParseResult.Status.Success)
            return;
        // Written back before the items, so a type found in this parse is kept even if storing the
        // items throws.
        appContext.database.updateFeed(feed);
        for (FeedItem item : feed.getFeedItems())
            prepareFeedItem(feed, item);
        // Runs after every item has a guid and a date, because processFeedItems drops guid-less
        // items.
        processFeedItems(feed.getFeedItems(), true);
    }

    /**
     * Links a parsed item to its feed. An item with no guid goes by its link, else by its title;
     * one with no date takes the time it was first seen.
     */
    public void prepareFeedItem(Feed feed, FeedItem feedItem) {
        feedItem.setFeed(feed);
        if (feedItem.getGuid() == null)
            feedItem.setGuid(feedItem.getLink() != null ? feedItem.getLink() : feedItem.getTitle());
        if (feedItem.getPubDate() == null)
            feedItem.setPubDate(new Date());
    }

    /**
     * Drops the items repeated in the list (same guid) and those that can't be told apart (no
     * guid). With store, the items whose guid or link is not known yet in their feed are added to
     * the database and flagged New; known items keep their stored state.
     */
    public void processFeedItems(List<FeedItem> feedItems, boolean store) {
        Set<String> seen = new HashSet<>();
        for (Iterator<FeedItem> it = feedItems.iterator(); it.hasNext(); ) {
            FeedItem item = it.next();
            // For example, guids a, b, a, null keep the first a and b; the second a and the null
            // one are removed.
            if (item.getGuid() == null || !seen.add(item.getGuid())) {
                it.remove();
            } else if (store && !appContext.database.isFeedItemKnown(item)) {
                appContext.database.addFeedItem(item);
                item.setFlag(FeedItem.FlagEnum.New);
            }
        }
    }
}
