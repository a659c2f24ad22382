/*
 * Gson-filled entry of metadata.json's MetadataModules list, read by these exact field names.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
}
