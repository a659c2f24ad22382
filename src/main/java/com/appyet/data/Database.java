/*
 * Keeps modules, feeds and feed items in a SQLite file and turns rows into Module, Feed and
 * FeedItem objects. The first open creates the three tables and copies modules and feeds from the
 * metadata with their metadata ids. addFeedItem and updateFeed then store items and feed details.
 * Every item list except reloadFeedItems passes through queryFeedItems, which skips deleted items
 * and applies the Settings hide-read and sort choices, and through readFeedItems, which links each
 * item to its Feed. Flag changes on lists of items run in one transaction.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.Settings;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroup;

/**
 * The app's SQLite database: modules, feeds and feed items. On first start the modules and
 * feeds are written from the metadata.
 */
public class Database extends SQLiteOpenHelper {
    private static final String NAME = "app.db";
    private static final int VERSION = 1;
    /** ORDER BY of each entry of R.array.sortarticleby_entries: newest, oldest, title. */
    private static final String[] SORT_ORDERS = {"PubDate DESC, FeedItemId DESC", "PubDate, FeedItemId", "Title COLLATE NOCASE, FeedItemId"};
    private final Metadata metadata;
    private final Settings settings;

    public Database(Context context, Metadata metadata, Settings settings) {
        super(context, NAME, null, VERSION);
        this.metadata = metadata;
        this.settings = settings;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Modules start subscribed because IsSubscribed defaults to 1; getFeeds and cleanUp both
        // key on this column.
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT, JsonData TEXT, IsSubscribed INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT, FeedType TEXT, LastModified TEXT)");
        // The flag columns are NOT NULL with default 0, which readFeedItems relies on when it
        // unboxes them; AUTOINCREMENT keeps item ids from being reused after rows are removed.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER NOT NULL, Guid TEXT, Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, ImageLink TEXT,"
                + " EnclosureLink TEXT, EnclosureType TEXT, EnclosureLength INTEGER, EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0)");
        for (MetadataModule m : metadata.MetadataModules) {
            ContentValues values = new ContentValues();
            // Metadata ids become the primary keys, so stored Module and Feed ids equal the
            // metadata's and a FeedGroup's feed ids can point at Feed rows directly.
            values.put("ModuleId", m.Id);
            values.put("Guid", m.Guid);
            values.put("Name", m.Name);
            values.put("Type", m.Type);
            values.put("Layout", m.Layout);
            values.put("JsonData", m.JsonData);
            db.insert("Module", null, values);
        }
        for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
            ContentValues values = new ContentValues();
            values.put("FeedId", f.Id);
            values.put("ModuleId", f.ModuleId);
            values.put("Guid", f.Guid);
            values.put("Title", f.Title);
            values.put("Link", f.Link);
            db.insert("Feed", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Module getModule(Long moduleId) {
        List<Module> modules = queryModules("ModuleId = ?", new String[]{String.valueOf(moduleId)});
        // null when no row has that id.
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Module> getModules() {
        return queryModules(null, null);
    }

    private List<Module> queryModules(String where, String[] args) {
        List<Module> modules = new ArrayList<>();
        // Rows come back ordered by ModuleId; try-with-resources closes the cursor.
        try (Cursor c = getReadableDatabase().query("Module", null, where, args, null, null, "ModuleId")) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                module.setGuid(c.getString(c.getColumnIndexOrThrow("Guid")));
                module.setName(c.getString(c.getColumnIndexOrThrow("Name")));
                module.setType(c.getString(c.getColumnIndexOrThrow("Type")));
                module.setLayout(c.getString(c.getColumnIndexOrThrow("Layout")));
                module.setJsonData(c.getString(c.getColumnIndexOrThrow("JsonData")));
                // Each Module is given a reference to this database.
                module.database = this;
                modules.add(module);
            }
        }
        return modules;
    }

    void setModuleLayout(Long moduleId, String layout) {
        ContentValues values = new ContentValues();
        values.put("Layout", layout);
        getWritableDatabase().update("Module", values, "ModuleId = ?", args(moduleId));
    }

    public void setModuleSubscribed(Long moduleId, boolean subscribed) {
        ContentValues values = new ContentValues();
        values.put("IsSubscribed", subscribed ? 1 : 0);
        getWritableDatabase().update("Module", values, "ModuleId = ?", args(moduleId));
    }

    /**
     * Removes the items of the feeds of unsubscribed modules.
     */
    public void cleanUp() {
        // Only items whose Feed row belongs to an unsubscribed module go; items of subscribed
        // modules, or whose FeedId has no Feed row, stay.
        getWritableDatabase().delete("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0))", null);
    }

    /**
     * The feeds of the subscribed modules.
     */
    public List<Feed> getFeeds() {
        // Unsubscribed modules' feeds are left out here, but not from feedsById, which reads every
        // feed.
        return queryFeeds("ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 1)");
    }

    private List<Feed> queryFeeds(String where) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("Feed", null, where, null, null, null, "FeedId")) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(number(c, "FeedId"));
                feed.setModuleId(number(c, "ModuleId"));
                feed.setGuid(text(c, "Guid"));
                feed.setTitle(text(c, "Title"));
                feed.setLink(text(c, "Link"));
                feed.setImageLink(text(c, "ImageLink"));
                String type = text(c, "FeedType");
                // FeedType is stored as the enum's name, as updateFeed writes it; valueOf throws
                // on any other text.
                feed.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feed.setLastModified(text(c, "LastModified"));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    /**
     * Keeps what a sync learnt of the feed: its type, image and Last-Modified.
     */
    public void updateFeed(Feed feed) {
        ContentValues values = new ContentValues();
        values.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        values.put("ImageLink", feed.getImageLink());
        values.put("LastModified", feed.getLastModified());
        // Title and link are not touched, so they keep the values copied from the metadata.
        getWritableDatabase().update("Feed", values, "FeedId = ?", args(feed.getFeedId()));
    }

    /**
     * Whether the item's feed holds an item with its guid or link, deleted ones included.
     */
    public boolean isFeedItemKnown(FeedItem item) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(item.getFeed().getFeedId()));
        args.add(item.getGuid());
        if (item.getLink() != null)
            args.add(item.getLink());
        // With a link this is "FeedId = ? AND (Guid = ? OR Link = ?)" with three args; without one
        // it is "FeedId = ? AND (Guid = ?)" with two, so placeholders and args always line up.
        String where = "FeedId = ? AND (Guid = ?" + (item.getLink() != null ? " OR Link = ?)" : ")");
        // There is no IsDeleted filter and the limit is 1: a deleted item still counts as known,
        // and the first hit is enough.
        try (Cursor c = getReadableDatabase().query("FeedItem", new String[]{"FeedItemId"}, where, args.toArray(new String[0]), null, null, null, "1")) {
            return c.moveToFirst();
        }
    }

    public void addFeedItem(FeedItem item) {
        ContentValues values = new ContentValues();
        values.put("FeedId", item.getFeed().getFeedId());
        values.put("Guid", item.getGuid());
        values.put("Title", item.getTitle());
        values.put("Link", item.getLink());
        values.put("Description", item.getDescription());
        // Dates are stored as epoch milliseconds, which readFeedItems turns back into a Date.
        values.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        values.put("ImageLink", item.getImageLink());
        values.put("EnclosureLink", item.getEnclosureLink());
        values.put("EnclosureType", item.getEnclosureType());
        values.put("EnclosureLength", item.getEnclosureLength());
        values.put("EnclosureDuration", item.getEnclosureDuration());
        values.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        values.put("IsRead", item.getIsRead() ? 1 : 0);
        values.put("IsStar", item.getIsStar() ? 1 : 0);
        // insert returns the new row id, or -1 on failure, which reloadFeedItems later skips as
        // negative.
        item.setFeedItemId(getWritableDatabase().insert("FeedItem", null, values));
    }

    public List<FeedItem> getFeedItems(long limit, long offset) {
        // No filter beyond the deleted flag and hide-read.
        return queryFeedItems(null, new ArrayList<>(), limit, offset);
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(moduleId));
        // Items of the feeds whose Feed row carries this ModuleId.
        return queryFeedItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args, limit, offset);
    }

    public List<FeedItem> getFeedItemsByGroup(FeedGroup feedGroup, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // args starts empty and placeholders fills it with the group's feed ids; e.g. ids 3 and 7
        // give "FeedId IN (?,?)" and args ["3","7"].
        return queryFeedItems("FeedId IN (" + placeholders(feedGroup.feedIds, args) + ")", args, limit, offset);
    }

    /**
     * The items the given where clause selects. With feedItemIds (the ids of the Download list's
     * downloads), only those items.
     */
    public List<FeedItem> getFeedItemsByQuery(String where, List<Long> feedItemIds, long limit, long offset) {
        List<String> args = new ArrayList<>();
        if (feedItemIds != null)
            where = "(" + where + ") AND FeedItemId IN (" + placeholders(feedItemIds, args) + ")";
        return queryFeedItems(where, args, limit, offset);
    }

    public List<FeedItem> searchFeedItems(String searchTerm, long limit, long offset) {
        List<String> args = new ArrayList<>();
        // The term is wrapped in % on both sides for both title and description, so % or _ typed
        // by the user also act as wildcards.
        args.add("%" + searchTerm + "%");
        args.add("%" + searchTerm + "%");
        return queryFeedItems("Title LIKE ? OR Description LIKE ?", args, limit, offset);
    }

    /**
     * Stored copies of the given items (nulls and negative ids left out), deleted ones included.
     */
    public List<FeedItem> reloadFeedItems(List<FeedItem> feedItems) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : feedItems) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0)
                ids.add(item.getFeedItemId());
        }
        List<FeedItem> items = new ArrayList<>();
        Map<Long, Feed> feeds = feedsById();
        // Ids are bound in batches of 500 to stay under SQLite's limit on host parameters; 1,200
        // ids run as 500, 500 and 200.
        for (int i = 0; i < ids.size(); i += 500) {
            List<String> args = new ArrayList<>();
            String in = placeholders(ids.subList(i, Math.min(i + 500, ids.size())), args);
            // Unlike queryFeedItems, this applies no deleted, hide-read or sort filter, and rows
            // come back in whatever order SQLite returns them.
            readFeedItems("SELECT * FROM FeedItem WHERE FeedItemId IN (" + in + ")", args, feeds, items);
        }
        return items;
    }

    /**
     * One page of the items that are not deleted and that the where clause selects, read ones
     * left out under the hide-read setting, in the order the sort setting names.
     */
    private List<FeedItem> queryFeedItems(String where, List<String> args, long limit, long offset) {
        // The caller's where is bracketed so its ORs cannot bypass IsDeleted = 0; every sort order
        // ends in FeedItemId, so ties keep a fixed order and pages neither repeat nor skip rows.
        String sql = "SELECT * FROM FeedItem WHERE IsDeleted = 0" + (where == null ? "" : " AND (" + where + ")")
                + (settings.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY " + SORT_ORDERS[settings.getSortArticleBy()] + " LIMIT ? OFFSET ?";
        // LIMIT and OFFSET fill the last two placeholders, so they are appended after the where
        // clause's args, which changes the caller's list; getFeedItemsByModule(3, 20, 40) binds
        // ["3","20","40"], the third page of 20.
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        List<FeedItem> items = new ArrayList<>();
        readFeedItems(sql, args, feedsById(), items);
        return items;
    }

    private Map<Long, Feed> feedsById() {
        Map<Long, Feed> feeds = new HashMap<>();
        // All feeds are read, unsubscribed ones included, so any stored item finds its Feed; an
        // item whose FeedId has no row gets a null feed.
        for (Feed feed : queryFeeds(null))
            feeds.put(feed.getFeedId(), feed);
        return feeds;
    }

    private void readFeedItems(String sql, List<String> args, Map<Long, Feed> feeds, List<FeedItem> items) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(number(c, "FeedItemId"));
                // Rows are read with SELECT *, so every column looked up here must exist in
                // FeedItem.
                item.setFeed(feeds.get(number(c, "FeedId")));
                item.setGuid(text(c, "Guid"));
                item.setTitle(text(c, "Title"));
                item.setLink(text(c, "Link"));
                item.setDescription(text(c, "Description"));
                Long pubDate = number(c, "PubDate");
                item.setPubDate(pubDate == null ? null : new Date(pubDate));
                item.setImageLink(text(c, "ImageLink"));
                item.setEnclosureLink(text(c, "EnclosureLink"));
                item.setEnclosureType(text(c, "EnclosureType"));
                item.setEnclosureLength(number(c, "EnclosureLength"));
                Long duration = number(c, "EnclosureDuration");
                item.setEnclosureDuration(duration == null ? null : duration.intValue());
                Long position = number(c, "EnclosureCurrentPosition");
                item.setEnclosureCurrentPosition(position == null ? null : position.intValue());
                // These columns are NOT NULL, so the unboxing here always gets a value.
                item.setIsRead(number(c, "IsRead") == 1);
                item.setIsStar(number(c, "IsStar") == 1);
                item.setIsDeleted(number(c, "IsDeleted") == 1);
                items.add(item);
            }
        }
    }

    /**
     * Marks read the items a FeedQuery module's where clause selects.
     */
    public void markQueryRead(String where) {
        // where is raw SQL with no args; deleted items it matches are marked too.
        getWritableDatabase().update("FeedItem", flag("IsRead", true), where, null);
    }

    /**
     * Marks read the items the module lists: a FeedGroup's feeds, else the module's own.
     */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        List<String> args = new ArrayList<>();
        String where;
        // A FeedGroup module's JsonData is parsed into a FeedGroup and its feedIds are bound as
        // placeholders; any other module, or an id with no row, marks the items of the feeds
        // carrying that ModuleId.
        if (module != null && "FeedGroup".equals(module.getType())) {
            where = "FeedId IN (" + placeholders(new Gson().fromJson(module.getJsonData(), FeedGroup.class).feedIds, args) + ")";
        } else {
            where = "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)";
            args.add(String.valueOf(moduleId));
        }
        getWritableDatabase().update("FeedItem", flag("IsRead", true), where, args.toArray(new String[0]));
    }

    /** Nulls in the list are skipped. */
    public void markFeedItemsRead(List<FeedItem> feedItems) {
        setFlag("IsRead", true, feedItems);
    }

    public void setFeedItemRead(FeedItem feedItem, boolean read) {
        setFlag("IsRead", read, Collections.singletonList(feedItem));
    }

    /** false undoes a delete. */
    public void setFeedItemDeleted(FeedItem feedItem, boolean deleted) {
        setFlag("IsDeleted", deleted, Collections.singletonList(feedItem));
    }

    /** Returns how many items were changed. */
    public int setFeedItemsDeleted(List<FeedItem> feedItems, boolean deleted) {
        return setFlag("IsDeleted", deleted, feedItems);
    }

    public void setFeedItemStarred(Long feedItemId, boolean starred) {
        getWritableDatabase().update("FeedItem", flag("IsStar", starred), "FeedItemId = ?", args(feedItemId));
    }

    public void setEnclosureCurrentPosition(Long feedItemId, Integer position) {
        ContentValues values = new ContentValues();
        values.put("EnclosureCurrentPosition", position);
        getWritableDatabase().update("FeedItem", values, "FeedItemId = ?", args(feedItemId));
    }

    private int setFlag(String column, boolean value, List<FeedItem> feedItems) {
        SQLiteDatabase db = getWritableDatabase();
        int count = 0;
        // All updates share one transaction: they commit together, and an exception leaves it
        // unmarked so endTransaction rolls every change back.
        db.beginTransaction();
        try {
            for (FeedItem item : feedItems) {
                // Null items and items without an id are skipped and not counted; an id with no
                // row adds 0.
                if (item != null && item.getFeedItemId() != null)
                    count += db.update("FeedItem", flag(column, value), "FeedItemId = ?", args(item.getFeedItemId()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    private static ContentValues flag(String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value ? 1 : 0);
        return values;
    }

    private static String[] args(Object value) {
        // A null value becomes the text "null", which matches no integer id.
        return new String[]{String.valueOf(value)};
    }

    /** "?,?,..." for the ids, whose values are added to args. */
    private static String placeholders(List<Long> ids, List<String> args) {
        StringBuilder marks = new StringBuilder();
        for (Long id : ids) {
            // For example, ids 4, 8 and 15 give "?,?,?" and append "4", "8" and "15" to args; an
            // empty list gives "".
            marks.append(marks.length() == 0 ? "?" : ",?");
            args.add(String.valueOf(id));
        }
        return marks.toString();
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Long number(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // SQL NULL stays null rather than becoming getLong's 0.
        return c.isNull(index) ? null : c.getLong(index);
    }
}
