/*
 * Caches the list settings in fields, read by load() at construction and again whenever load() is
 * called. Getters return the cached values. The two setters update the field and store the value
 * in the same step, so cache and file agree. The other three values change only if the file is
 * written elsewhere and load() runs again.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's list settings, kept in SharedPreferences: sort order (an index into
 * R.array.sortarticleby_entries), hide read, confirm mark-all-read, mark unread on star and the
 * layout for modules that name none.
 */
public class Settings {
    private final SharedPreferences preferences;
    private int sortArticleBy;
    private boolean hideRead;
    private boolean confirmMarkAllRead;
    private boolean markUnreadOnStar;
    private String defaultLayout;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        load();
    }

    /** Reads the stored values again. */
    public void load() {
        // Defaults when unset: newest first, read items shown, mark-all-read confirmed, no
        // unread-on-star, LIST layout.
        sortArticleBy = preferences.getInt("SortArticleBy", 0);
        hideRead = preferences.getBoolean("HideRead", false);
        confirmMarkAllRead = preferences.getBoolean("ConfirmMarkAllRead", true);
        markUnreadOnStar = preferences.getBoolean("MarkUnreadOnStar", false);
        defaultLayout = preferences.getString("DefaultLayout", "LIST");
    }

    /** 0 newest first, 1 oldest first, 2 by title. */
    public int getSortArticleBy() {
        // Database indexes its SORT_ORDERS array with this value, so only 0 to 2 are valid.
        return sortArticleBy;
    }

    public void setSortArticleBy(int sortArticleBy) {
        this.sortArticleBy = sortArticleBy;
        // apply() stores asynchronously; the cached field is already updated.
        preferences.edit().putInt("SortArticleBy", sortArticleBy).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        preferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    public boolean isConfirmMarkAllRead() {
        return confirmMarkAllRead;
    }

    public boolean isMarkUnreadOnStar() {
        return markUnreadOnStar;
    }

    public String getDefaultLayout() {
        return defaultLayout;
    }
}
