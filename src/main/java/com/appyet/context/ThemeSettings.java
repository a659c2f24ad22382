package com.appyet.context;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataTheme;

/**
 * The theme the metadata gives: dark or light, and the action bar and button colours.
 */
public class ThemeSettings {
    private final MetadataTheme theme;

    public ThemeSettings(Metadata metadata) {
        this.theme = metadata.MetadataTheme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    public MetadataTheme getTheme() {
        return theme;
    }
}
