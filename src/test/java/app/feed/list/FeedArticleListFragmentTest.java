/*
 * Drives MainActivity under Robolectric against a local feed server and checks what the article
 * list fragment shows and does after taps, drags, menus, dialogs, snackbars, rotation, paging,
 * downloads and search. The helpers share the activity and controller fields: the first open
 * builds the activity, while preview replaces it with one started from a link. Every wait runs the
 * main looper on the shadow clock in 20 ms steps, so delayed posts and frames happen while a
 * condition is polled. Most tests sync first, because the lists show only stored items and an
 * unsynced list starts empty.
 */
package app.feed.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.tabs.TabLayout;
import com.psc.memory.codes.R;
import com.sun.net.httpserver.HttpServer;

import app.feed.core.AppConstants.DisplayType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSearchManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FeedArticleListFragmentTest {
    private HttpServer server;
    private ApplicationContext appContext;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        server = TestSupport.startFeedServer(appContext);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Waits while the clock moves on, for the list's delayed steps and the screen's frames. */
    private static void waitFor(BooleanSupplier condition) {
        TestSupport.waitUntil(() -> {
            // idleFor moves the shadow clock on by 20 ms and runs everything then due; without it,
            // steps posted with a delay would never run and the condition could stay false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    private void syncAll() {
        // Counts the broadcasts sent so far and waits for at least one more, so the sync counts as
        // done once the app broadcasts anything after it.
        int before = shadowOf(appContext).getBroadcastIntents().size();
        appContext.syncManager.syncAll(true);
        waitFor(() -> shadowOf(appContext).getBroadcastIntents().size() > before);
    }

    /** Selects the tab whose label starts with the name and waits for its list. */
    private FeedArticleListFragment open(String name) {
        // The activity is built lazily, so a test that starts with preview keeps that activity
        // when it calls open later.
        if (activity == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
        }
        FeedArticleListFragment before = list();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // startsWith because labels may carry a count, such as "All (6)". Only an unselected
            // tab is clicked, since reselecting the current tab never brings a new fragment and
            // the wait would not end; with no match, open returns the current list.
            if (tabs.getTabAt(i).getText().toString().startsWith(name) && !tabs.getTabAt(i).isSelected()) {
                tabs.getTabAt(i).select();
                // Identity comparison: the switch is seen once the fragment under the tag is a new
                // instance.
                waitFor(() -> list() != before);
            }
        }
        return loaded();
    }

    private FeedArticleListFragment list() {
        return (FeedArticleListFragment) activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    private FeedArticleListFragment loaded() {
        // list() is looked up again on every poll, so a fragment replaced during the wait is
        // judged afresh, and all four conditions must hold at the same moment.
        waitFor(() -> list() != null && list().isResumed() && list().adapter != null && list().loadTask == null);
        return list();
    }

    private static List<String> titles(FeedArticleListFragment list) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : list.adapter.getItems()) {
            // Null entries are the spacer and ad slots; they are left out so that counts and
            // orders cover real items only.
            if (item != null)
                titles.add(item.getTitle());
        }
        return titles;
    }

    private View row(int position) {
        FeedArticleListFragment list = list();
        // RecyclerView binds only rows near the visible range, so the row is scrolled to first and
        // then waited for until it is bound.
        list.recyclerView.scrollToPosition(position);
        waitFor(() -> list.recyclerView.findViewHolderForAdapterPosition(position) != null);
        return list.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void eachModuleTypeListsItsItems() {
        syncAll();
        // The counts are of real items: 7 in News, 13 in All.
        assertEquals(7, titles(open("News")).size());
        assertEquals(List.of("Episode 2: The release party", "Transit app sees a new release with live arrivals",
                "Survey telescope data release covers the southern sky"), titles(open("Releases")));
        assertEquals(6, titles(open("Picks")).size());
        assertEquals(3, titles(open("Podcast")).size());
        assertEquals(13, titles(open("All")).size());
    }

    @Test
    public void unpaidListsHoldBlankAdSlotsAtTheInterval() {
        syncAll();
        FeedArticleListFragment list = open("All");
        List<Integer> nulls = new ArrayList<>();
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            if (list.adapter.getItem(i) == null)
                nulls.add(i);
        }
        // the leading spacer, then one slot after the first row and one after each ten items
        assertEquals(List.of(0, 2, 13), nulls);
        // 16 rows means 13 items plus 3 nulls: the spacer at 0, the first item at 1, a slot at 2,
        // ten items at 3 to 12, a slot at 13, and the last two items at 14 and 15.
        assertEquals(16, list.adapter.getItemCount());
        // The spacer has view type 0 and the ad slot -1, and the ad slot's row is bound as an
        // empty group.
        assertEquals(0, list.adapter.getItemViewType(0));
        assertEquals(-1, list.adapter.getItemViewType(13));
        assertEquals(0, ((ViewGroup) row(13)).getChildCount());
    }

    @Test
    public void tappingAnItemOpensItsLink() {
        syncAll();
        FeedArticleListFragment list = open("News");
        // Row 1 is the first item, because row 0 is the spacer.
        row(1).performClick();
        FeedItem item = list.adapter.getItem(1);
        // Robolectric records started activities instead of running them; the VIEW intent's data
        // must be the tapped item's link.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(item.getLink(), intent.getDataString());
    }

    private void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        // Four events with rising times (down, a quarter of the way, the end point, then up
        // there), so the whole drag covers fromY - toY, which is 200 for 300 to 100.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void draggingTowardLaterRowsHidesTheBottomBarAndMiniPlayer() {
        syncAll();
        FeedArticleListFragment list = open("All");
        View bottomBar = activity.findViewById(R.id.bottom_bar);
        View miniPlayer = activity.findViewById(R.id.mini_player);
        // Going from 300 to 100 moves the finger up 200 pixels, toward later rows, and must hide
        // both bars; the reverse drag must show them again.
        drag(list.recyclerView, 300, 100);
        assertEquals(View.GONE, bottomBar.getVisibility());
        assertEquals(View.GONE, miniPlayer.getVisibility());
        drag(list.recyclerView, 100, 300);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertEquals(View.VISIBLE, miniPlayer.getVisibility());
    }

    private FeedArticleListFragment preview(String path) {
        String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link));
        // A new activity started by a VIEW intent carrying the link; activity and controller are
        // overwritten, so the later helpers act on it.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return loaded();
    }

    @Test
    public void previewListsTheItemsOfAFeedLink() {
        assertEquals(List.of("City opens a new riverside park", "Transit app sees a new release with live arrivals",
                "Winter storm expected this weekend", "Library extends its opening hours"), titles(preview("news.rss")));
        assertEquals(3, titles(preview("science.atom")).size());
        assertEquals(List.of("A short history of typography", "Old maps, new eyes", "Baking bread at altitude"), titles(preview("digest.rdf")));
        // A link whose body is audio rather than a feed must leave the empty view shown and the
        // list hidden.
        FeedArticleListFragment list = preview("episode.wav");
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(View.GONE, list.recyclerView.getVisibility());
    }

    @Test
    public void previewItemsKeepTheirOwnStateWhenTheListComesBack() {
        syncAll();
        // Every stored item is marked read and starred. The preview's items, parsed afresh from
        // the same feed, must not pick up that state, even after the refresh that pause and resume
        // cause.
        for (FeedItem item : appContext.database.getFeedItems(100, 0)) {
            appContext.database.setFeedItemRead(item, true);
            appContext.database.setFeedItemStarred(item.getFeedItemId(), true);
        }
        FeedArticleListFragment list = preview("news.rss");
        controller.pause().resume();
        // Waiting for refreshItemsTask to clear makes the checks run after the refresh.
        waitFor(() -> list.refreshItemsTask == null);
        for (FeedItem item : list.adapter.getItems())
            assertTrue(item == null || !item.getIsRead() && !item.getIsStar());
    }

    private void rotate() {
        // Qualifiers for an 800 by 480 dp landscape screen; they are then applied to the same
        // controller as a configuration change.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextFiftyAlsoAfterARotation() {
        // 120 items go into the first stored feed, with pub dates one minute apart from the epoch,
        // so Item 0 is the oldest and is expected last.
        Feed feed = appContext.database.getFeeds().get(0);
        for (int i = 0; i < 120; i++) {
            FeedItem item = new FeedItem();
            item.setFeed(feed);
            item.setGuid("item-" + i);
            item.setTitle("Item " + i);
            item.setPubDate(new Date(i * 60_000L));
            appContext.database.addFeedItem(item);
        }
        FeedArticleListFragment list = open("News");
        // Pages hold 50 items: 50 at first, 100 after scrolling to the end, then 120 and
        // endReached after the next scroll.
        assertEquals(50, titles(list).size());
        // the rebuilt grid's new scroll listener goes on after the rows shown
        rotate();
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        waitFor(() -> titles(list).size() == 100);
        list.recyclerView.scrollToPosition(list.adapter.getItemCount() - 1);
        waitFor(() -> list.endReached);
        // 120 distinct titles means no page was loaded twice, whether the rotation happened before
        // or after.
        assertEquals(120, new HashSet<>(titles(list)).size());
        assertEquals("Item 0", titles(list).get(119));
    }

    @Test
    public void pullToRefreshSyncsAndTheNewItemsAppear() {
        FeedArticleListFragment list = open("News");
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        // let the first load's delayed spinner step pass: it would stop the pull's refresh
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The finger moves down 500 pixels, from 200 to 700, on the refresh layout, far enough to
        // start the spinner.
        drag(list.swipeRefresh, 200, 700);
        assertTrue(list.swipeRefresh.isRefreshing());
        // the layout calls its listener once the spinner's animation (not run here) has ended
        list.onRefresh();
        waitFor(() -> titles(list).size() == 7);
        assertEquals(View.GONE, list.emptyView.getVisibility());
        assertEquals(View.VISIBLE, list.recyclerView.getVisibility());
    }

    private void clickMenu(int id) {
        shadowOf(activity).clickMenuItem(id);
        // Menu actions may start a reload, and waiting for loadTask to clear lets the assertions
        // see its result.
        waitFor(() -> list().loadTask == null);
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView && view.isShown())
            found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Clicks the last text shown with these words in the view. */
    private void click(View root, String text) {
        TextView found = null;
        for (TextView view : texts(root, new ArrayList<>())) {
            // Matched ignoring case, and the last match wins because found is overwritten; with no
            // match, found stays null and the click fails the test.
            if (view.getText().toString().equalsIgnoreCase(text))
                found = view;
        }
        found.performClick();
        waitFor(() -> list().loadTask == null);
    }

    private void click(String text) {
        // Searches the window of the most recently shown dialog.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Picks an entry of the list of the dialog shown. */
    private void choose(String text) {
        // Waits until the latest dialog is a showing AlertDialog, because the menu action may post
        // it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(text))
                entries.performItemClick(null, i, i);
        }
        waitFor(() -> list().loadTask == null);
    }

    /** The entries of the item menu that a long press on the row shows. */
    private List<String> itemMenu(int position) {
        // Every shown text in the dialog that the long press opens is taken as an entry.
        row(position).performLongClick();
        List<String> entries = new ArrayList<>();
        for (TextView view : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()))
            entries.add(view.getText().toString());
        return entries;
    }

    private FeedItem stored(FeedItem item) {
        // Reads the item from the database again, so the checks see the stored state rather than
        // the adapter's copy.
        return appContext.database.reloadFeedItems(List.of(item)).get(0);
    }

    @Test
    public void sortDialogReordersTheList() {
        syncAll();
        FeedArticleListFragment list = open("News");
        List<String> byTitle = new ArrayList<>(titles(list));
        // Case-insensitive order is what the Title sort must give; assertNotEquals first proves
        // that the default order differs, so the test can fail.
        byTitle.sort(String.CASE_INSENSITIVE_ORDER);
        assertNotEquals(byTitle, titles(list));
        clickMenu(R.id.menu_sortby);
        choose("Title");
        waitFor(() -> list.adapter != null && list.loadTask == null);
        assertEquals(byTitle, titles(list));
    }

    @Test
    public void hideReadAndShowReadAgain() {
        syncAll();
        FeedArticleListFragment list = open("News");
        FeedItem read = list.adapter.getItem(1);
        // The item is marked read in the database only; hide read must then drop it, taking the 7
        // items to 6.
        appContext.database.setFeedItemRead(read, true);
        clickMenu(R.id.menu_hide_read);
        assertEquals(6, titles(list).size());
        assertFalse(titles(list).contains(read.getTitle()));
        clickMenu(R.id.menu_show_read);
        assertTrue(titles(list).contains(read.getTitle()));
    }

    private String tab(int index) {
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        // A negative index counts from the end: with n tabs, -2 picks index n - 2.
        return tabs.getTabAt(index < 0 ? tabs.getTabCount() + index : index).getText().toString();
    }

    @Test
    public void markAllReadAfterConfirmingMarksTheModuleAndCountsTheTabs() {
        syncAll();
        open("News");
        clickMenu(R.id.menu_mark_all_read);
        click("OK");
        // The labels show unread counts: once the 7 News items are read, All drops to 6 of its 13
        // and News shows no count.
        waitFor(() -> tab(-2).equals("All (6)"));
        // Module 1 is the News module, as goToChannelOpensTheModuleOfTheItemsFeed also asserts.
        for (FeedItem item : appContext.database.getFeedItemsByModule(1L, 100, 0))
            assertTrue(item.getIsRead());
        assertEquals(List.of("News", "Releases (1)", "Picks (3)", "Podcast (3)"), List.of(tab(0), tab(1), tab(2), tab(3)));
    }

    @Test
    public void backShowsTheKeptListWithItsItemsStateAndEmptyView() {
        syncAll();
        FeedArticleListFragment downloads = open("Downloads");
        assertFalse("no module, no layout to switch", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_layout).isVisible());
        open("All");
        activity.onBackPressed();
        // Back must return the very same Downloads instance, resumed and refreshed, with its empty
        // view still shown.
        waitFor(() -> list() == downloads && downloads.isResumed() && downloads.refreshItemsTask == null);
        assertEquals(View.VISIBLE, downloads.emptyView.getVisibility());

        FeedArticleListFragment news = open("News");
        open("All");
        clickMenu(R.id.menu_mark_all_read);
        click("OK");
        // Every item is marked read while the News fragment waits behind All; on Back it must
        // reload that state and dim the row's title.
        waitFor(() -> appContext.database.getFeedItems(100, 0).stream().allMatch(FeedItem::getIsRead));
        activity.onBackPressed();
        waitFor(() -> list() == news && news.isResumed() && news.refreshItemsTask == null);
        assertTrue(news.adapter.getItem(1).getIsRead());
        assertTrue(row(1).findViewById(R.id.feeditem_title).getAlpha() < 1f);
    }

    @Test
    public void markAllReadWithoutConfirmingMarksTheItemsOfTheAllList() {
        // commit, not apply, so the setting is written before the activity reads it.
        appContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("ConfirmMarkAllRead", false).commit();
        syncAll();
        open("All");
        clickMenu(R.id.menu_mark_all_read);
        // With the setting off, no confirmation dialog may appear.
        assertNull(ShadowDialog.getLatestDialog());
        waitFor(() -> appContext.database.getFeedItems(100, 0).stream().allMatch(FeedItem::getIsRead));
    }

    private void undo(String message) {
        waitFor(() -> {
            // Waits until the snackbar's message text is attached to a parent, then clicks the
            // Undo next to it.
            for (TextView view : texts(activity.findViewById(R.id.main_coordinator_layout), new ArrayList<>())) {
                if (view.getText().toString().equals(message))
                    return view.getParent() instanceof ViewGroup;
            }
            return false;
        });
        click(activity.findViewById(R.id.main_coordinator_layout), "Undo");
    }

    @Test
    public void deleteReadAndDeleteAllAfterConfirmingAndUndoInTheSnackbar() {
        syncAll();
        FeedArticleListFragment list = open("News");
        // Item 1 is read and item 3 starred: delete read removes one (7 to 6), and delete all
        // removes six but keeps the starred one (7 to 1).
        appContext.database.setFeedItemRead(list.adapter.getItem(1), true);
        appContext.database.setFeedItemStarred(list.adapter.getItem(3).getFeedItemId(), true);
        clickMenu(R.id.menu_deleteallread);
        click("YES");
        waitFor(() -> titles(list).size() == 6);
        undo("1 deleted");
        waitFor(() -> titles(list).size() == 7);
        clickMenu(R.id.menu_delete_all);
        click("YES");
        waitFor(() -> titles(list).size() == 1);
        undo("6 deleted");
        waitFor(() -> titles(list).size() == 7);
    }

    private int position(FeedArticleListFragment list, String title) {
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            if (list.adapter.getItem(i) != null && list.adapter.getItem(i).getTitle().equals(title))
                return i;
        }
        return -1;
    }

    @Test
    public void itemMenuStarsMarksReadMarksPlayedAndDeletesWithUndo() {
        syncAll();
        FeedArticleListFragment list = open("News");
        FeedItem item = list.adapter.getItem(1);
        // The entry must be missing for an item on its own module's list.
        assertFalse(itemMenu(1).contains("Go to channel"));
        click("Star / unstar");
        waitFor(() -> stored(item).getIsStar() && row(1).findViewById(R.id.feeditem_star).getVisibility() == View.VISIBLE);
        itemMenu(1);
        click("Read / unread");
        waitFor(() -> stored(item).getIsRead() && row(1).findViewById(R.id.feeditem_title).getAlpha() < 1f);

        int glacier = position(list, "Listening to a glacier move");
        itemMenu(glacier);
        click("Played / not played");
        FeedItem enclosure = list.adapter.getItem(glacier);
        // Played / not played must mark the item read and store 1 as its enclosure position.
        waitFor(() -> stored(enclosure).getIsRead() && Integer.valueOf(1).equals(stored(enclosure).getEnclosureCurrentPosition()));

        itemMenu(1);
        click("Delete");
        waitFor(() -> titles(list).size() == 6 && stored(item).getIsDeleted());
        undo("1 deleted");
        waitFor(() -> titles(list).size() == 7 && !stored(item).getIsDeleted());
    }

    @Test
    public void goToChannelOpensTheModuleOfTheItemsFeed() {
        syncAll();
        FeedArticleListFragment list = open("Releases");
        itemMenu(position(list, "Survey telescope data release covers the southern sky"));
        click("Go to channel");
        // Go to channel replaces the fragment with the list of module 1 and selects the News tab.
        waitFor(() -> list() != list);
        assertEquals(Long.valueOf(1), loaded().moduleId);
        assertEquals("News", tab(((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getSelectedTabPosition()));

        FeedArticleListFragment picks = open("Picks");
        itemMenu(position(picks, "Why bees build hexagons"));
        click("Go to channel");
        waitFor(() -> list() != picks);
        assertEquals(Long.valueOf(1), loaded().moduleId);
        // From Picks as well, the result is module 1's list, shown as a module list.
        assertEquals(DisplayType.Module, list().displayType);
    }

    @Test
    public void layoutDialogChangesTheRows() {
        syncAll();
        FeedArticleListFragment list = open("News");
        // The default rows are horizontal LinearLayouts; Grid must turn them vertical, use 3
        // columns, and store GRID on module 1.
        assertTrue(row(1) instanceof LinearLayout && ((LinearLayout) row(1)).getOrientation() == LinearLayout.HORIZONTAL);
        clickMenu(R.id.menu_layout);
        choose("Grid");
        assertEquals("GRID", appContext.database.getModule(1L).getLayout());
        assertEquals(3, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(((LinearLayout) row(1)).getOrientation(), LinearLayout.VERTICAL);
        // one row of three before the first ad slot
        assertNull(list.adapter.getItem(4));
        // The ad slots are nulls and are left out of titles, so the grid still lists all 7 items.
        assertEquals(7, titles(list).size());
    }

    @Test
    public void rotationRebuildsTheGrid() {
        syncAll();
        FeedArticleListFragment list = open("News");
        // Portrait gives 1 column and the landscape qualifiers 2, and the fragment instance must
        // survive the rotation.
        assertEquals(1, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        rotate();
        assertEquals(list, list());
        assertEquals(2, ((GridLayoutManager) list.recyclerView.getLayoutManager()).getSpanCount());
        // two items on the first row, then the first ad slot
        assertNull(list.adapter.getItem(3));
        assertEquals(7, titles(list).size());
    }

    @Test
    public void enclosureDownloadPausesResumesAndIsRemovedAndTheDownloadsTabListsIt() throws Exception {
        // the media holds back its last bytes until released, so the download can be paused
        CountDownLatch release = new CountDownLatch(1);
        // Read relative to the working directory, so the test must run from the directory that
        // holds stubs.
        byte[] media = Files.readAllBytes(Paths.get("stubs", "data", "episode.wav"));
        // A handler for exactly this path, chosen over any shorter matching context: it announces
        // the full length, sends 100 bytes, then blocks on the latch.
        server.createContext("/episode.wav", exchange -> {
            exchange.sendResponseHeaders(200, media.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(media, 0, 100);
                out.flush();
                // The wait gives up after 10 s and the rest is sent anyway; an interrupt is
                // rethrown as the IOException a handler may throw.
                release.await(10, TimeUnit.SECONDS);
                out.write(media, 100, media.length - 100);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        });
        // downloads wait for a validated network, which the host lacks until told
        ConnectivityManager connectivity = appContext.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        syncAll();
        FeedArticleListFragment list = open("Podcast");
        FeedItem episode = list.adapter.getItem(1);
        List<String> menu = itemMenu(1);
        assertTrue(menu.contains("Download"));
        assertFalse(menu.contains("Remove download"));
        click("Download");
        // DownloadState is read from the adapter's item, which the app updates as the download
        // moves on; the waits poll it.
        waitFor(() -> episode.DownloadState == Download.STATE_DOWNLOADING);

        menu = itemMenu(1);
        // The menu offers only the action that fits the state: Pause while downloading, Resume
        // while stopped, Remove once completed.
        assertTrue(menu.contains("Pause download") && !menu.contains("Resume download") && !menu.contains("Download"));
        click("Pause download");
        waitFor(() -> episode.DownloadState == Download.STATE_STOPPED);
        assertEquals("Paused", ((TextView) row(1).findViewById(R.id.feeditem_download)).getText().toString());

        menu = itemMenu(1);
        assertTrue(menu.contains("Resume download") && !menu.contains("Pause download"));
        click("Resume download");
        // Released only after Resume, so the download cannot complete before it has been paused.
        release.countDown();
        waitFor(() -> episode.DownloadState == Download.STATE_COMPLETED);
        assertEquals("Downloaded", ((TextView) row(1).findViewById(R.id.feeditem_download)).getText().toString());
        // The Downloads tab lists completed downloads: this episode now, and nothing once it is
        // removed.
        assertEquals(List.of(episode.getTitle()), titles(open("Downloads")));

        open("Podcast");
        menu = itemMenu(1);
        assertTrue(menu.contains("Remove download") && !menu.contains("Pause download") && !menu.contains("Resume download"));
        click("Remove download");
        waitFor(() -> ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().isEmpty());
        assertTrue(titles(open("Downloads")).isEmpty());
    }

    /** The host's search manager reads no searchable configuration; this one reads the app's. */
    @Implements(SearchManager.class)
    public static class SearchableSearchManager extends ShadowSearchManager {
        @Implementation
        @Override
        protected SearchableInfo getSearchableInfo(ComponentName componentName) {
            try {
                Context context = RuntimeEnvironment.getApplication();
                XmlResourceParser xml = context.getResources().getXml(R.xml.searchable);
                // Moves to the first start tag, the searchable element, whose attributes the
                // constructor reads.
                while (xml.next() != XmlPullParser.START_TAG) {
                }
                // The constructor is not public, so it is reached by reflection; any failure fails
                // the test as an AssertionError.
                Constructor<SearchableInfo> constructor = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
                constructor.setAccessible(true);
                return constructor.newInstance(context, Xml.asAttributeSet(xml), componentName);
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        }
    }

    private FeedArticleListFragment searchList(FeedArticleListFragment from) {
        // Searching replaces the shown fragment, and the new one must be a search list.
        waitFor(() -> list() != from);
        FeedArticleListFragment search = loaded();
        assertEquals(DisplayType.Search, search.displayType);
        return search;
    }

    @Test
    @Config(shadows = SearchableSearchManager.class)
    public void searchBySubmitAndByRecentSuggestionOpensASearchList() {
        syncAll();
        FeedArticleListFragment all = open("All");
        activity.findViewById(R.id.menu_search).performClick();
        assertTrue(all.searchMenuItem.isActionViewExpanded());
        assertNull("no system search dialog over the field", ShadowDialog.getLatestDialog());
        all.searchView.setQuery("release", true);
        FeedArticleListFragment search = searchList(all);
        assertEquals(List.of("Episode 2: The release party", "Transit app sees a new release with live arrivals",
                "Survey telescope data release covers the southern sky"), titles(search));

        // The tab bar is hidden while search results are shown and comes back after Back.
        assertEquals(View.GONE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        activity.onBackPressed();
        waitFor(() -> list() == all && all.isResumed());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_tab_frame).getVisibility());
        all.searchMenuItem.expandActionView();
        // With submit false, the query only fills the field.
        all.searchView.setQuery("rel", false);
        // the field's filter asks for suggestions only in a window the host shows as visible, which
        // this host's windows never are: the same query is handed to the field's adapter here
        SearchManager manager = appContext.getSystemService(SearchManager.class);
        waitFor(() -> {
            // Each poll asks SearchManager for suggestions matching rel and hands the cursor to
            // the field's adapter, until exactly one row, the earlier query, is there.
            all.searchView.getSuggestionsAdapter().changeCursor(manager.getSuggestions(manager.getSearchableInfo(activity.getComponentName()), "rel"));
            return all.searchView.getSuggestionsAdapter().getCount() == 1;
        });
        SearchView.SearchAutoComplete field = all.searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // Tapping the first suggestion must search for its full text, release, rather than the
        // typed rel.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("release", searchList(all).searchTerm);
    }
}
