/*
 * Configures Android's recent-suggestions provider with an authority built from the package name
 * and query-only storage, which the framework then uses to save and return recent searches.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent searches of the feed lists, offered as suggestions by their search field
 * (authority "<package>.suggestion.provider", recent queries only).
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    @Override
    public boolean onCreate() {
        // Must run before super.onCreate, which rejects an unconfigured provider; the authority
        // has to match the manifest entry and the one callers pass to SearchRecentSuggestions.
        setupSuggestions(getContext().getPackageName() + ".suggestion.provider", DATABASE_MODE_QUERIES);
        return super.onCreate();
    }
}
