/*
 * Gson-filled app-wide switches from metadata.json's MetadataSetting object; any key left out
 * reads as false or 0.
 */
package com.appyet.metadata;

public class MetadataSetting {
    /** 1: search from the menu item; 2: from the text field in the app bar. */
    public int SearchMode;
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
}
