/*
 * Gson-filled entry of metadata.json's MetadataModuleTwitters list. Metadata.getTwitterMetadata
 * finds it by Guid and returns the first match or null; a JSON key left out reads as null.
 */
package com.appyet.metadata;

/**
 * A Twitter module's keys and timeline. TimelineType is User, Search, Collection or List;
 * Value1 is the screen name, query, collection id or list owner, Value2 the list's slug.
 */
public class MetadataModuleTwitter {
    public String Guid;
    public String ConsumerKey;
    public String ConsumerSecret;
    public String TimelineType;
    public String TimelineTypeValue1;
    public String TimelineTypeValue2;
}
