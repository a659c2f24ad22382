/*
 * Gson-filled entry of metadata.json's MetadataModuleFeedSqls list, matched to JSON keys by field
 * name.
 */
package com.appyet.metadata;

/**
 * The where clause over FeedItem that gives a FeedQuery module its items.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
