/*
 * Holds the feed lookups the feed screens share and answers item queries for FeedQuery modules.
 * getFeedItems joins the metadata's SQL entries to metadata modules by id and picks the one whose
 * Guid is the given module's. It then runs that entry's stored where clause through the database,
 * with paging.
 */
package com.appyet.context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The feeds the feed list read last, by id, with the metadata entry of each (a feed with no entry
 * may be deleted from), and the items of FeedQuery modules.
 */
public class FeedCache {
    private final ApplicationContext appContext;
    public List<Feed> feedList;
    /**
     * Hashtable rejects null keys and null values with a NullPointerException.
     */
    public Hashtable<Long, Feed> feeds = new Hashtable<>();
    public Hashtable<Long, MetadataModuleFeed> metadataFeeds = new Hashtable<>();

    public FeedCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /**
     * The items of a FeedQuery module: its metadata module (matched by Guid) names the where
     * clause in MetadataModuleFeedSqls.
     */
    public List<FeedItem> getFeedItems(Module module, long limit, long offset) {
        // For each SQL entry every metadata module is scanned, and the first pair that matches on
        // both module id and Guid wins; e.g. an entry with ModuleId 5 pairs with the metadata
        // module of Id 5 only if its Guid equals the module's.
        for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls) {
            for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid()))
                    return appContext.database.getFeedItemsByQuery(feedSql.Query, null, limit, offset);
            }
        }
        // No matching entry gives an empty list, not null.
        return new ArrayList<>();
    }
}
