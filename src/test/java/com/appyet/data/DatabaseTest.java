/*
 * Checks the database's feed-item queries against eight items stored through the sync manager's
 * two steps, as a sync stores them. Each item's date is its day number counted in days after the
 * epoch, so the newest-first order is known: Golf (day 8) down to Alpha release (day 1). The feed
 * id picks the stored feed each item joins, and so which modules, groups and queries return it.
 * Tests flip settings such as sort order and hide-read and the items' read and deleted flags, then
 * assert the titles each query returns, in order.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroup;

/**
 * The query rules the feed list relies on, over items stored as a sync stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private ApplicationContext appContext;
    private Database database;
    /**
     * Items as stored, by title, so tests can hand the same objects back to the flag calls; filled
     * by add.
     */
    private final Map<String, FeedItem> stored = new HashMap<>();

    @Before
    public void setUp() {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        database = appContext.database;
        add(1, "Alpha release", 1, null);
        add(1, "Bravo", 2, null);
        add(1, "Charlie", 3, null);
        add(1, "Delta", 4, null);
        add(2, "Echo release", 5, null);
        add(3, "Podcast one", 6, "http://127.0.0.1/one.wav");
        add(3, "Podcast two", 7, "http://127.0.0.1/two.wav");
        add(4, "Golf", 8, null);
    }

    /**
     * Looks the feed up among those the database already holds; an unknown id passes null on.
     */
    private void add(long feedId, String title, int day, String enclosure) {
        Feed feed = null;
        for (Feed f : database.getFeeds()) {
            if (f.getFeedId() == feedId)
                feed = f;
        }
        FeedItem item = new FeedItem();
        item.setTitle(title);
        item.setLink("https://example.org/" + title);
        // Day n is n days after the epoch, so a larger day means a newer item.
        item.setPubDate(new Date(day * 86_400_000L));
        item.setEnclosureLink(enclosure);
        List<FeedItem> items = new ArrayList<>(List.of(item));
        // Both sync-manager steps run in this order for every item, the second on a one-item list.
        appContext.syncManager.prepareFeedItem(feed, item);
        appContext.syncManager.processFeedItems(items, true);
        // The stored object carries the id storage gave it, which the downloads test reads back
        // through getFeedItemId.
        stored.put(title, item);
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items)
            titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void pagesInSortOrderLeavingOutReadWhenHiddenAndDeleted() {
        // Module 1 holds feeds 1 and 2, newest first, two to a page: offset 0 gives Echo release
        // (day 5) and Delta (day 4), offset 2 gives Charlie and Bravo.
        assertEquals(List.of("Echo release", "Delta"), titles(database.getFeedItemsByModule(1L, 2, 0)));
        assertEquals(List.of("Charlie", "Bravo"), titles(database.getFeedItemsByModule(1L, 2, 2)));
        // Sort setting 1 turns the order to oldest first, so the first page starts at Alpha
        // release (day 1); it is set back to 0 so later asserts see newest first.
        appContext.settings.setSortArticleBy(1);
        assertEquals(List.of("Alpha release", "Bravo"), titles(database.getFeedItemsByModule(1L, 2, 0)));
        appContext.settings.setSortArticleBy(0);

        // With hide-read on, the read Delta drops out and the rest keep their order.
        database.setFeedItemRead(stored.get("Delta"), true);
        appContext.settings.setHideRead(true);
        assertEquals(List.of("Echo release", "Charlie", "Bravo", "Alpha release"), titles(database.getFeedItemsByModule(1L, 50, 0)));
        appContext.settings.setHideRead(false);

        database.setFeedItemDeleted(stored.get("Charlie"), true);
        // The deleted Charlie is left out of all items, which still list the other seven newest
        // first; the search finds only the two items with release in them.
        assertEquals(List.of("Golf", "Podcast two", "Podcast one", "Echo release", "Delta", "Bravo", "Alpha release"), titles(database.getFeedItems(50, 0)));
        assertEquals(List.of("Echo release", "Alpha release"), titles(database.searchFeedItems("release", 50, 0)));
        // A null entry goes in with Charlie and Delta; the first two results are Charlie, deleted,
        // and Delta, read, so the null is skipped and the rest come back with their current flags.
        List<FeedItem> reloaded = database.reloadFeedItems(new ArrayList<>(java.util.Arrays.asList(null, stored.get("Charlie"), stored.get("Delta"))));
        assertTrue(reloaded.get(0).getIsDeleted() && reloaded.get(1).getIsRead());
        database.setFeedItemDeleted(stored.get("Charlie"), false);
        // Undeleting brings the count back to all eight.
        assertEquals(8, database.getFeedItems(50, 0).size());
    }

    @Test
    public void downloadsGroupsAndQueriesSelectTheirItems() {
        List<Long> downloadIds = List.of(stored.get("Podcast one").getFeedItemId(), stored.get("Alpha release").getFeedItemId());
        // The query is limited to the listed ids: of these two, only Podcast one has an enclosure.
        // An empty id list gives nothing rather than every match.
        assertEquals(List.of("Podcast one"), titles(database.getFeedItemsByQuery("EnclosureLink is not null AND IsDeleted = 0", downloadIds, 50, 0)));
        assertEquals(List.of(), titles(database.getFeedItemsByQuery("EnclosureLink is not null AND IsDeleted = 0", List.of(), 50, 0)));

        Module picks = database.getModule(3L);
        // Module 3's JSON data parses as a FeedGroup, whose items here are Golf and Echo release,
        // newest first.
        FeedGroup group = new Gson().fromJson(picks.getJsonData(), FeedGroup.class);
        assertEquals(List.of("Golf", "Echo release"), titles(database.getFeedItemsByGroup(group, 50, 0)));
        // This flags Golf and Echo release read, which the hide-read list below leaves out.
        database.markModuleRead(3L);

        Module releases = database.getModule(2L);
        // Module 2's items come through the feed cache and match the two titles with release in
        // them.
        assertEquals(List.of("Echo release", "Alpha release"), titles(appContext.feedCache.getFeedItems(releases, 50, 0)));
        // This flags Alpha release read as well, so with hide-read only five items remain.
        database.markQueryRead(appContext.metadata.MetadataModuleFeedSqls.get(0).Query);
        appContext.settings.setHideRead(true);
        assertEquals(List.of("Podcast two", "Podcast one", "Delta", "Charlie", "Bravo"), titles(database.getFeedItems(50, 0)));

        // a layout chosen for a module is kept
        releases.setLayout("GRID");
        // setLayout alone persists: the module read back from the database carries the new layout
        // with no separate save call.
        assertEquals("GRID", database.getModule(2L).getLayout());
    }
}
