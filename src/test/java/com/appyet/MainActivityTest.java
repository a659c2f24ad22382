/*
 * Checks MainActivity's tab bar and back navigation under Robolectric: the tabs built from the
 * app's metadata modules, the header and footer that the Tweets screen hides, and which fragment
 * and toolbar title each tab shows. The tests that need network start their own server at the
 * start and stop it at the end.
 */
package com.appyet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.stub.ForumServer;
import com.appyet.stub.TwitterApiServer;
import com.google.android.material.tabs.TabLayout;
import com.psc.memory.codes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.feed.list.FeedArticleListFragment;
import app.forum.topic.ForumBrowseFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithOneTabPerModule() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);

        List<String> expected = new ArrayList<>();
        // A forum module expands into its six fixed tabs, and any other module adds one tab with
        // its own name; All and Downloads always come last.
        for (MetadataModule module : appContext.metadata.MetadataModules) {
            if (module.Type.equals("Forum"))
                expected.addAll(Arrays.asList("Browse", "Subscribed", "Unread", "Timeline", "Participated", "Account"));
            else
                expected.add(module.Name);
        }
        expected.add("All");
        expected.add("Downloads");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            shown.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(expected, shown);
    }

    @Test
    public void backAndAnotherTabShowTheHeaderAndFooterThatTheTwitterScreenHid() throws Exception {
        TwitterApiServer server = TwitterApiServer.start(0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View header = activity.findViewById(R.id.home_tab_frame);
        View footer = activity.findViewById(R.id.bottom_bar);
        TestSupport.selectTab(activity, "Tweets");
        // Opening the Tweets screen hides both the tab header and the bottom bar.
        TestSupport.waitUntil(() -> !header.isShown() && !footer.isShown());
        activity.onBackPressed();
        // Back must show both again.
        TestSupport.waitUntil(() -> header.isShown() && footer.isShown());
        TestSupport.selectTab(activity, "Tweets");
        TestSupport.waitUntil(() -> !header.isShown() && !footer.isShown());
        // Switching straight to another tab, here News, must also show both.
        TestSupport.selectTab(activity, "News");
        TestSupport.waitUntil(() -> true);
        assertTrue(header.isShown() && footer.isShown());
        server.stop();
    }

    @Test
    public void backShowsTheScreenOfTheTabItMarksAndEachScreenShowsItsModulesName() throws Exception {
        ForumServer server = TestSupport.startForumServer((ApplicationContext) RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TestSupport.selectTab(activity, "Browse");
        TestSupport.waitUntil(() -> shown(activity) instanceof ForumBrowseFragment);
        // Back from the forum's Browse screen returns to the News article list.
        activity.onBackPressed();
        TestSupport.waitUntil(() -> shown(activity) instanceof FeedArticleListFragment);
        // The selected tab and the toolbar title follow the screen that back showed.
        assertEquals("News", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
        assertEquals("News", toolbar.getTitle().toString());
        TestSupport.selectTab(activity, "Browse");
        TestSupport.waitUntil(() -> shown(activity) instanceof ForumBrowseFragment);

        // Every forum tab titles the toolbar with its module's name, Forum, while Downloads shows
        // its own title.
        for (String tab : Arrays.asList("Browse", "Subscribed", "Unread", "Timeline", "Participated", "Account", "Downloads")) {
            TestSupport.selectTab(activity, tab);
            TestSupport.waitUntil(() -> tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString().equals(tab));
            assertEquals(tab.equals("Downloads") ? "Downloads" : "Forum", toolbar.getTitle().toString());
        }
        // Once Downloads is selected, the content frame holds a FeedArticleListFragment.
        assertTrue(shown(activity) instanceof FeedArticleListFragment);
        server.stop();
    }

    private static Object shown(MainActivity activity) {
        // Returns whichever fragment currently fills the main content frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }
}
