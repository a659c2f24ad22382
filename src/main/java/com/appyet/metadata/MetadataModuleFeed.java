/*
 * Gson-filled entry of metadata.json's MetadataModuleFeeds list, matched to JSON keys by these
 * exact field names.
 */
package com.appyet.metadata;

/**
 * A feed of a module.
 */
public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
