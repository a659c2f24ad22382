/*
 * Runs MainActivity's Tweets tab under Robolectric against a TwitterApiServer whose URL is put
 * into the system property named by Timeline.API_URL_PROPERTY. It checks which tweets each
 * timeline type shows, reloading by menu and by pull, the error cases, and the toolbar hiding on
 * drag. setUp fetches the Twitter module's metadata, and tests change its timeline fields before
 * openTweets builds the activity, so the new values apply to that activity's load. Rows are read
 * from the TextViews the list has on screen, each holding a handle, a newline and the tweet text.
 */
package app.twitter;

import static com.appyet.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleTwitter;
import com.google.android.material.tabs.TabLayout;
import com.psc.memory.codes.R;
import com.twitter.sdk.android.tweetui.Timeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import com.appyet.stub.TwitterApiServer;

@RunWith(RobolectricTestRunner.class)
public class TwitterFragmentTest {
    /**
     * Expected row texts in the form the list shows them: the handle, a newline, then the tweet
     * text.
     */
    private static final String TWEET_101 = "@appdev\nVersion 2.0 is out: faster sync and a dark theme.";
    private static final String TWEET_102 = "@appdev\nThanks for all the feedback on the beta!";
    private static final String TWEET_103 = "@appdev\nPlanning the next release: tell us what you need.";
    private static final String TWEET_105 = "@designer_kim\nNew icon set for the release, sketches inside.";

    private TwitterApiServer server;
    private MetadataModuleTwitter twitter;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server bind any free port; getUrl reports the address actually used.
        server = TwitterApiServer.start(0);
        System.setProperty(Timeline.API_URL_PROPERTY, server.getUrl());
        // The tests change fields on this metadata object, and the activities built afterwards in
        // the same test see those values.
        twitter = ((ApplicationContext) RuntimeEnvironment.getApplication()).metadata.getTwitterMetadata("e4f6a820-tweets");
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that later tests do not inherit this server's address.
        System.clearProperty(Timeline.API_URL_PROPERTY);
    }

    @Test
    public void eachTimelineTypeShowsItsMatchingTweets() {
        // Each case gives the timeline type, its first and second values, and the expected rows in
        // display order; only List uses a second value.
        Object[][] cases = {
                {"User", "appdev", "", List.of(TWEET_101, TWEET_102, TWEET_103)},
                {"Search", "release", "", List.of(TWEET_105, TWEET_103)},
                {"Collection", "500", "", List.of(TWEET_101, TWEET_103)},
                {"List", "appdev", "team", List.of(TWEET_101, TWEET_105)},
        };
        for (Object[] c : cases) {
            twitter.TimelineType = (String) c[0];
            twitter.TimelineTypeValue1 = (String) c[1];
            twitter.TimelineTypeValue2 = (String) c[2];
            // A fresh activity per case, so each case's field values apply to its own load.
            MainActivity activity = openTweets();
            waitUntil(() -> !shownRows(activity).isEmpty());
            // The timeline type is the assertion message, naming the failing case.
            assertEquals((String) c[0], c[3], shownRows(activity));
        }
    }

    @Test
    public void menuAndPullRefreshLoadAgainAndAFailingServerShowsTheEmptyView() {
        MainActivity activity = openTweets();
        waitUntil(() -> shownRows(activity).size() == 3);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // The added tweet must end up in row 0 after the menu refresh.
        server.addTweet(107, "appdev", "Shown after the menu's refresh.", "2024-05-04T10:00:00Z");
        toolbar.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        waitUntil(() -> shownRows(activity).get(0).equals("@appdev\nShown after the menu's refresh."));

        server.addTweet(108, "appdev", "Shown after a pull.", "2024-05-05T10:00:00Z");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        pullToRefresh(activity);
        // Also waits for the spinner to stop, so the pull's refresh has fully ended.
        waitUntil(() -> shownRows(activity).get(0).equals("@appdev\nShown after a pull.") && !swipe.isRefreshing());

        // With the server gone, the next refresh fails, and the empty view must replace the list.
        server.stop();
        toolbar.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        waitUntil(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void unknownTimelineTypeShowsTheErrorAndRefreshDoesNotCrash() {
        // No case above uses this type; loading it must end in the standard error toast.
        twitter.TimelineType = "Moments";
        MainActivity activity = openTweets();
        String error = activity.getString(R.string.standard_error_message);
        waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_refresh, 0);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        pullToRefresh(activity);
        // Both refresh paths must run on the failed timeline and leave the spinner stopped.
        waitUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void dragTowardLaterRowsHidesToolbarAndMiniPlayerAndDragBackShowsThem() {
        MainActivity activity = openTweets();
        waitUntil(() -> !shownRows(activity).isEmpty());
        ListView list = activity.findViewById(android.R.id.list);
        View miniPlayer = activity.findViewById(R.id.mini_player);

        // Moving up from y 300 to y 100 scrolls toward later rows.
        drag(list, 300, 100);
        assertFalse(activity.isToolbarVisible());
        assertEquals(View.GONE, miniPlayer.getVisibility());

        drag(list, 100, 300);
        assertTrue(activity.isToolbarVisible());
        assertEquals(View.VISIBLE, miniPlayer.getVisibility());
    }

    /** Starts the app and taps the Tweets tab. */
    private static MainActivity openTweets() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Finds the tab by its label and clicks the tab's own view, as a tap would.
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Tweets".contentEquals(tabs.getTabAt(i).getText()))
                tabs.getTabAt(i).view.performClick();
        }
        // Returns only once the list has been added to the activity.
        waitUntil(() -> activity.findViewById(android.R.id.list) != null);
        return activity;
    }

    private static List<String> shownRows(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // Only children currently on screen are read, so rows scrolled out of view are not
        // counted; children that are not TextViews are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView)
                rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * Pulls the list down from its top: the layout starts refreshing and, once its spinner has
     * moved into place, calls its listener. Robolectric draws no frames, so the spinner's
     * animation never ends here: the test makes that call.
     */
    private static void pullToRefresh(MainActivity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        drag(swipe, 50, 400);
        assertTrue(swipe.isRefreshing());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    /** A finger put down at fromY, moved to toY and lifted. */
    private static void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        // Touches at mid-width, with events 10 ms apart; drag(list, 300, 100) moves through y 200
        // to y 100.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
