/*
 * Gson-filled entry of metadata.json's MetadataModuleForums list, one per forum module.
 */
package com.appyet.metadata;

/**
 * A forum module's server.
 */
public class MetadataModuleForum {
    public String Guid;
    public String Url;
}
