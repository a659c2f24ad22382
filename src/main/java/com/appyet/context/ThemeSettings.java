/*
 * Answers theme questions from the metadata's MetadataTheme and colours snackbars to match the
 * action bar.
 */
package com.appyet.context;

import android.graphics.Color;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.core.util.ColorUtils;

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

    /** Gives the snackbar the action bar's colour. */
    public void applyTo(Snackbar snackbar) {
        // Color.parseColor throws IllegalArgumentException when ActionBarBgColor is not a colour
        // string it recognises.
        int color = Color.parseColor(theme.ActionBarBgColor);
        snackbar.getView().setBackgroundColor(color);
        // Text and action both take the colour ColorUtils picks against that background.
        snackbar.setTextColor(ColorUtils.getContrastColor(color));
        snackbar.setActionTextColor(ColorUtils.getContrastColor(color));
    }
}
