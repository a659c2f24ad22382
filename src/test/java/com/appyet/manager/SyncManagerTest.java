/*
 * Runs real syncs against the local feed server and checks what the database then holds. Each sync
 * starts through a helper that counts the app's broadcasts first, waits until a new one appears
 * and requires the latest to carry the download action, so no test reads the database mid-sync.
 * The server is started before each test and stopped after it.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.appyet.TestSupport;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private HttpServer server;
    private ApplicationContext appContext;

    @Before
    public void setUp() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = TestSupport.startFeedServer(appContext);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void sync(Runnable start) {
        // Counting before the start makes the wait look only for a broadcast sent by this sync.
        int before = shadowOf(appContext).getBroadcastIntents().size();
        start.run();
        TestSupport.waitUntil(() -> shadowOf(appContext).getBroadcastIntents().size() > before);
        List<Intent> broadcasts = shadowOf(appContext).getBroadcastIntents();
        assertEquals(appContext.downloadAction, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void syncStoresNewItemsOnceAndKeepsTheirState() {
        sync(() -> appContext.syncManager.syncModule(4L, true));
        // Module 4 alone yields three items; syncing every feed then brings the total to thirteen.
        assertEquals(3, appContext.database.getFeedItems(100, 0).size());

        sync(() -> appContext.syncManager.syncAll(true));
        List<FeedItem> items = appContext.database.getFeedItems(100, 0);
        assertEquals(13, items.size());
        List<Feed.FeedTypeEnum> types = new ArrayList<>();
        for (Feed feed : appContext.database.getFeeds())
            types.add(feed.getFeedType());
        // getFeeds lists the four feeds with these types, in this order.
        assertEquals(List.of(Feed.FeedTypeEnum.RSS, Feed.FeedTypeEnum.ATOM, Feed.FeedTypeEnum.RSS, Feed.FeedTypeEnum.RDF), types);

        FeedItem first = items.get(0);
        // The newest item is flagged read and starred; two more syncs, one passing true and one
        // false, must neither add duplicates nor clear those flags.
        appContext.database.setFeedItemRead(first, true);
        appContext.database.setFeedItemStarred(first.getFeedItemId(), true);
        sync(() -> appContext.syncManager.syncAll(true));
        sync(() -> appContext.syncManager.syncAll(false));
        items = appContext.database.getFeedItems(100, 0);
        assertEquals(13, items.size());
        assertEquals(first.getFeedItemId(), items.get(0).getFeedItemId());
        assertTrue(items.get(0).getIsRead() && items.get(0).getIsStar());
    }
}
