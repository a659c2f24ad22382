/*
 * Parses the bundled metadata.json with Gson on each load call. Its parts are exposed as public
 * fields that match the JSON's top-level keys by field name. getTwitterMetadata searches one of
 * these lists by module guid.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app's metadata, read from assets/metadata.json: modules, feeds, settings and theme.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public List<MetadataModuleForum> MetadataModuleForums;
    public List<MetadataModuleTwitter> MetadataModuleTwitters;

    public static Metadata load(Context context) {
        // An IOException, such as a missing asset, is rethrown unchecked; keys absent from the
        // JSON leave their fields null, 0 or false.
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (java.io.IOException ex) {
            throw new IllegalStateException("metadata.json can't be read", ex);
        }
    }

    /**
     * The Twitter settings of the module with this guid, or null.
     */
    public MetadataModuleTwitter getTwitterMetadata(String guid) {
        // Linear scan that returns the first entry with an equal Guid; a null argument matches
        // nothing.
        for (MetadataModuleTwitter twitter : MetadataModuleTwitters) {
            if (twitter.Guid.equals(guid))
                return twitter;
        }
        return null;
    }
}
