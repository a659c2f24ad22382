/*
 * Drives MainActivity's forum tabs under Robolectric against a ForumServer that setUp starts
 * before each test and tearDown stops after it, checking rows, paging, refresh, context menus,
 * sign-in, new topics, hiding the toolbar on scroll, and search. Each test builds the activity
 * lazily through openTab and waits with waitUntil for the asynchronous loads. It then reads the
 * topmost shown ListView through list() and rows(), which turn adapter items into forum names or
 * topic titles. tap, contextMenu, scrollToEnd, pull and drag all act on that same topmost list, so
 * they work only once the wanted screen has loaded. signIn writes credentials straight into
 * preferences and is called before any tab opens.
 */
package app.forum.topic;

import static com.appyet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.TestSupport;
import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.github.clans.fab.FloatingActionButton;
import com.psc.memory.codes.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.TopicItem;
import app.data.model.ForumModule;
import com.appyet.stub.ForumServer;

/**
 * The forum tabs of MainActivity and the screens they start, against the stand-in forum server.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTopicsTest {
    /**
     * The forum module id that signIn, subscribed and the sign-in assertion pass to forumService
     * and preferences.
     */
    private static final long MODULE_ID = 5;
    /**
     * A new server for every test; some tests stop it early so that later requests fail.
     */
    private ForumServer server;
    private ApplicationContext appContext;
    /**
     * Stays null until the first openTab call builds it, so tests call signIn before opening a
     * tab.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        appContext = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Started before any activity is built, so the first tab load already finds it running.
        server = TestSupport.startForumServer(appContext);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void browsesTheForumTreeIntoALeafForumWithAnnouncementAndStickyOnTop() {
        openHelpForum();
        // Help's first three rows, checked in order, are the rows the test name says are kept on
        // top, followed by the first ordinary topic.
        assertEquals(Arrays.asList("Read this before posting", "Frequently asked questions", "Keyboard covers the text field"), rows().subList(0, 3));

        // Back from Help returns to Support's child forums, not to the top level of Browse.
        activity.onBackPressed();
        waitForRows(Arrays.asList("Help", "Bugs"));
    }

    @Test
    public void subscribedListsForumsThenTopicsAndATappedForumOpens() {
        // The credentials are stored before the activity exists, so the Subscribed load is made as
        // this user.
        signIn("alice", "alice-pass");
        openTab("Subscribed");
        // Subscribed forums come first, then subscribed topics; the same list is reused below to
        // check that back restores it exactly.
        List<String> subscribed = Arrays.asList("General", "Support", "Favourite keyboard shortcuts", "Crash when opening settings", "Search misses recent items");
        waitForRows(subscribed);

        tap("General");
        waitForRows(Arrays.asList("Welcome to the forum", "Favourite keyboard shortcuts", "Meetup in June"));
        activity.onBackPressed();
        waitForRows(subscribed);
        tap("Support");
        waitForRows(Arrays.asList("Help", "Bugs"));

        // the topics of a forum opened from here cover the list, which no longer answers for them
        tap("Help");
        // 22 rows means Help's topic page has loaded, as in openHelpForum.
        waitUntil(() -> rows().size() == 22);
        // One Refresh item only: the covered subscribed list has not added a second one.
        assertEquals(1, refreshItems());
        // Index 1 of a row's context menu is Share, as contextMenuSubscribesUnsubscribesAndShares
        // also shows.
        contextMenu("Keyboard covers the text field", 1);
        // The started activity is a chooser; the share intent it wraps sits in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Keyboard covers the text field", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Two backs: first from Help to Support's forums, then from Support to the subscribed
        // list.
        activity.onBackPressed();
        activity.onBackPressed();
        waitForRows(subscribed);
        // After returning, the toolbar must still hold exactly one Refresh item.
        assertEquals(1, refreshItems());
    }

    /** How many Refresh items the toolbar holds. */
    private int refreshItems() {
        // Counts by item id over the whole toolbar menu, so a duplicated Refresh shows up as 2.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        int count = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.menu_refresh)
                count++;
        }
        return count;
    }

    @Test
    public void unreadTimelineAndParticipatedListTheirTopics() {
        signIn("alice", "alice-pass");
        openTab("Unread");
        // The first Unread page holds 20 rows and starts with this topic.
        waitUntil(() -> rows().size() == 20 && rows().get(0).equals("Crash when opening settings"));
        // This topic appears in Subscribed but must be absent from Unread.
        assertFalse(rows().contains("Favourite keyboard shortcuts"));
        openTab("Timeline");
        waitUntil(() -> rows().size() == 20 && rows().get(0).equals("Version 2.0 released"));
        // Tapping a Timeline topic starts a view of its web page rather than an in-app screen.
        tap("Version 2.0 released");
        // Expected address: the server URL with /mobiquo replaced by the forum and topic path.
        assertEquals(server.getUrl().replace("/mobiquo", "/forum/7/topic/701/version-2-0-released"), shadowOf(activity).getNextStartedActivity().getDataString());
        // Back returns to Unread with its rows kept; the spinner check below shows that no new
        // load was started.
        activity.onBackPressed();
        waitUntil(() -> rows().size() == 20 && rows().get(0).equals("Crash when opening settings"));
        assertEquals("no load runs, no spinner", View.GONE, activity.findViewById(R.id.progress).getVisibility());
        openTab("Participated");
        // Participated is a single short page of 11 rows, holding these two topics and not the one
        // checked next.
        waitUntil(() -> rows().size() == 11 && rows().containsAll(Arrays.asList("Crash when opening settings", "Welcome to the forum")));
        assertFalse(rows().contains("Coffee or tea"));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndAShortPageEndsPaging() {
        openTab("Timeline");
        waitUntil(() -> rows().size() == 20);
        // While more pages may follow, the last position is the loading footer, and the adapter
        // reports it disabled so that a tap on it opens nothing.
        assertFalse("a tap on the loading footer is no row's", list().getAdapter().isEnabled(list().getCount() - 1));
        scrollToEnd();
        // 35 is the first page of 20 plus a second page of 15; a page shorter than 20 ends paging,
        // so the footer is removed.
        waitUntil(() -> rows().size() == 35);
        assertEquals(0, list().getFooterViewsCount());
    }

    @Test
    public void aLaterPageThatFailsLeavesTheLoadedTopicsShown() {
        openTab("Timeline");
        waitUntil(() -> rows().size() == 20);
        // Stopping the server only now makes just the next page's request fail.
        server.stop();
        scrollToEnd();
        waitUntil(() -> activity.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        // The 20 rows already loaded stay shown after the error toast.
        assertEquals(20, rows().size());
    }

    @Test
    public void refreshFromTheMenuAndByPullStartsAgainFromPageZeroAndPagesToTheEndAgain() throws Exception {
        signIn("alice", "alice-pass");
        openTab("Timeline");
        waitUntil(() -> rows().size() == 20);
        scrollToEnd();
        waitUntil(() -> rows().size() == 35);
        // A menu refresh drops the second page, reloads page zero and brings the footer back, so
        // paging can run again.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> rows().size() == 20 && rows().get(0).equals("Version 2.0 released"));
        assertEquals(1, list().getFooterViewsCount());
        scrollToEnd();
        waitUntil(() -> rows().size() == 35);

        // Unread pages as 20 plus 10, giving 30 rows once the end is reached.
        openTab("Unread");
        waitUntil(() -> rows().size() == 20);
        scrollToEnd();
        waitUntil(() -> rows().size() == 30);
        // A pull must reset Unread to page zero in the same way as the menu refresh.
        pull();
        waitUntil(() -> rows().size() == 20 && rows().get(0).equals("Crash when opening settings"));
        scrollToEnd();
        waitUntil(() -> rows().size() == 30);
    }

    @Test
    public void newTopicAsksToSignInThenPostsAndRefusesAnEmptyTitle() {
        openHelpForum();
        // With no stored user, the button starts ForumSignInActivity instead of the new-topic
        // screen.
        activity.findViewById(R.id.float_action_button).performClick();
        Intent signInIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signInIntent.getComponent().getClassName());

        // Robolectric records started activities without running them, so the sign-in screen is
        // built by hand from the recorded intent.
        ActivityController<ForumSignInActivity> signIn = Robolectric.buildActivity(ForumSignInActivity.class, signInIntent).setup();
        TestSupport.fill(signIn.get(), R.id.user_name, "alice");
        TestSupport.fill(signIn.get(), R.id.password, "wrong");
        signIn.get().findViewById(R.id.sign_in).performClick();
        // A wrong password only shows a toast and keeps the screen open.
        waitUntil(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signIn.get().isFinishing());
        TestSupport.fill(signIn.get(), R.id.password, "alice-pass");
        signIn.get().findViewById(R.id.sign_in).performClick();
        waitUntil(() -> signIn.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn.get()).getResultCode());
        // A correct password finishes with RESULT_OK and stores the user name for the forum
        // module.
        assertEquals("alice", appContext.preferences.getUserName(appContext.forumService.getForumModule(MODULE_ID)));

        // With a user now stored, the same button starts the new-topic screen for a result.
        activity.findViewById(R.id.float_action_button).performClick();
        Intent newTopicIntent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        ActivityController<ForumNewTopicActivity> newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, newTopicIntent).setup();
        // Sending with no title must only toast; the screen stays open.
        newTopic.get().findViewById(R.id.send).performClick();
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        assertFalse(newTopic.get().isFinishing());
        TestSupport.fill(newTopic.get(), R.id.title, "Battery drains overnight");
        TestSupport.fill(newTopic.get(), R.id.message, "Since the update the battery is empty by morning.");
        newTopic.get().findViewById(R.id.send).performClick();
        waitUntil(() -> newTopic.get().isFinishing());
        // A successful post finishes with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(newTopic.get()).getResultCode());

        // The result is handed back to MainActivity by hand, which makes the Help list reload.
        shadowOf(activity).receiveResult(newTopicIntent, Activity.RESULT_FIRST_USER, null);
        // The reloaded list shows the new topic at index 2, right after the two rows kept on top.
        waitUntil(() -> rows().size() == 22 && rows().get(2).equals("Battery drains overnight"));
    }

    @Test
    public void contextMenuSubscribesUnsubscribesAndShares() {
        signIn("alice", "alice-pass");
        openTab("Timeline");
        waitUntil(() -> rows().size() == 20);
        // Index 0 toggles subscription; the wait checks both the row's icon and the server's
        // stored subscriptions, which must hold topic 101.
        contextMenu("Welcome to the forum", 0);
        waitUntil(() -> subscribeIcon("Welcome to the forum").getVisibility() == View.VISIBLE && subscribed().contains("101"));
        // Picking the same index again unsubscribes, and both checks revert.
        contextMenu("Welcome to the forum", 0);
        waitUntil(() -> subscribeIcon("Welcome to the forum").getVisibility() == View.GONE && !subscribed().contains("101"));

        contextMenu("Version 2.0 released", 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Version 2.0 released", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The share text is the title, a blank line, then the topic's web address built from the
        // server URL without /mobiquo.
        assertEquals("Version 2.0 released\n\n" + server.getUrl().replace("/mobiquo", "") + "/forum/7/topic/701/version-2-0-released",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dragTowardLaterRowsHidesTheButtonToolbarAndBottomViewsAndDragBackShowsThem() {
        openHelpForum();
        FloatingActionButton button = activity.findViewById(R.id.float_action_button);
        View toolbar = activity.findViewById(R.id.toolbar);
        View miniPlayer = activity.findViewById(R.id.mini_player);
        assertFalse(button.isHidden());
        // Moving the finger up from y 400 to y 100 scrolls toward later rows.
        drag(list(), 400, 100);
        assertTrue(button.isHidden());
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.GONE, miniPlayer.getVisibility());
        // Dragging back down must show all three views again.
        drag(list(), 100, 400);
        assertFalse(button.isHidden());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, miniPlayer.getVisibility());
    }

    @Test
    public void searchOpensTheSearchScreenWhoseTopicsOpenTheirPages() {
        // Timeline is loaded first; the search item is then checked on the Unread tab.
        openTab("Timeline");
        waitUntil(() -> rows().size() == 20);
        openTab("Unread");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The wait covers both the item existing and it being visible in the toolbar.
        waitUntil(() -> toolbar.getMenu().findItem(R.id.menu_search) != null && toolbar.getMenu().findItem(R.id.menu_search).isVisible());
        toolbar.getMenu().findItem(R.id.menu_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("backup", true);
        // Submitting the query starts ForumSearchActivity, which is then built from this intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // The search screen's list may not exist until results arrive, hence the null check.
        waitUntil(() -> listIn(search) != null && rows(listIn(search)).size() == 3);
        assertTrue(rows(listIn(search)).containsAll(Arrays.asList("Backup file is empty", "Restore from a backup", "Backup schedule for the archive")));
        listIn(search).performItemClick(null, 1 + rows(listIn(search)).indexOf("Backup file is empty"), 0); // 1: the header
        Intent view = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A search result opens its topic's web page, built from the server URL just as the
        // Timeline link is.
        assertEquals(server.getUrl().replace("/mobiquo", "/forum/6/topic/602/backup-file-is-empty"), view.getDataString());
    }

    /**
     * Builds MainActivity only once per test, so later calls switch tabs on the same activity and
     * keep its back stack.
     */
    private void openTab(String label) {
        if (activity == null)
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.selectTab(activity, label);
    }

    /**
     * Walks Browse, Support, Help, waiting for each level's rows, and returns once Help's 22 rows
     * are shown.
     */
    private void openHelpForum() {
        openTab("Browse");
        waitForRows(Arrays.asList("Community", "Support", "News"));
        tap("Support");
        waitForRows(Arrays.asList("Help", "Bugs"));
        tap("Help");
        waitUntil(() -> rows().size() == 22);
    }

    /**
     * Stores credentials directly in preferences instead of going through the sign-in screen.
     */
    private void signIn(String userName, String password) {
        ForumModule module = appContext.forumService.getForumModule(MODULE_ID);
        appContext.preferences.setUserName(module, userName);
        appContext.preferences.setPassword(module, password);
    }

    /**
     * Reads the stored subscriptions from forumService rather than from the screen, so the check
     * does not depend on the list rows.
     */
    private List<String> subscribed() {
        List<String> ids = new ArrayList<>();
        for (TopicItem topic : appContext.forumService.getSubscribedTopics(MODULE_ID, 0, 50))
            ids.add(topic.topicId);
        return ids;
    }

    /** The topmost list shown. */
    private ListView list() {
        return listIn(activity);
    }

    /**
     * Collects every shown ListView that has an adapter, depth first, and takes the last one found
     * as the topmost; returns null when none is shown yet.
     */
    private static ListView listIn(Activity activity) {
        List<ListView> lists = new ArrayList<>();
        collectLists(activity.getWindow().getDecorView(), lists);
        return lists.isEmpty() ? null : lists.get(lists.size() - 1);
    }

    private static void collectLists(View view, List<ListView> lists) {
        // A view that is not shown is skipped together with all of its children.
        if (!view.isShown())
            return;
        // A list without an adapter has no rows yet and is left out.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null)
            lists.add((ListView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectLists(((ViewGroup) view).getChildAt(i), lists);
        }
    }

    private List<String> rows() {
        ListView list = list();
        // Returns an empty list rather than null before any list appears, so the waitUntil checks
        // can call size() safely.
        return list == null ? new ArrayList<>() : rows(list);
    }

    /** The forum names and topic titles of the list's rows. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Null items, such as a footer's, are skipped so that only data rows are counted.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) != null)
                rows.add(label(list.getItemAtPosition(i)));
        }
        return rows;
    }

    /**
     * A ForumItem row shows its name, and a ForumListItem row shows its forum name when it is of
     * Forum type and its title otherwise; any other item type fails the cast.
     */
    private static String label(Object item) {
        if (item instanceof ForumItem)
            return ((ForumItem) item).name;
        ForumListItem row = (ForumListItem) item;
        return row.type == ForumListItem.ForumListItemType.Forum ? row.forumName : row.title;
    }

    private void waitForRows(List<String> expected) {
        waitUntil(() -> rows().equals(expected));
    }

    /**
     * Returns the list position of the first row with this label, headers included, and fails the
     * test when no row matches.
     */
    private int position(String title) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) != null && label(list.getItemAtPosition(i)).equals(title))
                return i;
        }
        throw new AssertionError("no row " + title);
    }

    private void tap(String title) {
        list().performItemClick(null, position(title), 0);
    }

    private View subscribeIcon(String title) {
        ListView list = list();
        // getChildAt takes an index among the views on screen, so the first visible position is
        // subtracted; a row that is off screen gives null.
        return list.getChildAt(position(title) - list.getFirstVisiblePosition()).findViewById(R.id.subscribe_icon);
    }

    /** Long-presses the row and picks the item at index of its context menu. */
    private void contextMenu(String title, int index) {
        ListView list = list();
        // The long press is simulated by asking the list to show the context menu for the row's
        // view; the menu appears as an AlertDialog.
        list.showContextMenuForChild(list.getChildAt(position(title) - list.getFirstVisiblePosition()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, 0);
    }

    /**
     * Scrolls one list height at a time until the last position, normally the loading footer, is
     * visible, which starts the next page load.
     */
    private void scrollToEnd() {
        ListView list = list();
        while (list.getLastVisiblePosition() < list.getCount() - 1)
            list.scrollListBy(list.getHeight());
    }

    /**
     * Scrolls the list back to its top and pulls it down. The spinner's animation, at whose end
     * the layout calls its listener, does not run under Robolectric: the listener is called then.
     */
    private void pull() throws Exception {
        ListView list = list();
        // Scrolls back to the top first, because the swipe layout starts a refresh only when the
        // list cannot scroll further up.
        while (list.canScrollVertically(-1))
            list.scrollListBy(-list.getHeight());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        drag(swipe, 200, 600);
        assertTrue(swipe.isRefreshing());
        // The listener is a private field, so it is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** A finger going down at fromY, moving, and lifted at toY. */
    private static void drag(View view, int fromY, int toY) {
        // All events share one timestamp, and each of the four moves covers a quarter of the
        // distance: 400 to 100 passes through 325, 250, 175 and 100.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
