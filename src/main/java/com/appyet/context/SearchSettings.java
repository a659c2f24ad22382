/*
 * Gives the search mode from the metadata's settings, read from the metadata on each call.
 */
package com.appyet.context;

import com.appyet.metadata.Metadata;

public class SearchSettings {
    private final Metadata metadata;

    public SearchSettings(Metadata metadata) {
        this.metadata = metadata;
    }

    /** 1: search from the menu item; 2: from the text field in the app bar. */
    public int getSearchMode() {
        return metadata.MetadataSetting.SearchMode;
    }
}
