/*
 * Helpers the Robolectric tests share: a wait loop that drains the main looper while background
 * threads work, starters for the local feed and forum servers that rewrite the app's loaded
 * metadata to point at them, and UI helpers that pick a tab, fill a field or mark a window
 * visible. The server starters change the metadata in place, so they must run before any code
 * reads the links they rewrite.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.stub.FeedServer;
import com.appyet.stub.ForumServer;
import com.google.android.material.tabs.TabLayout;
import com.psc.memory.codes.R;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while background work goes on, until a condition holds.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is ten seconds after the call, but it is checked only after the looper has
        // run and the condition failed, so a condition that holds on the last pass still returns.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs every task already posted to the paused main looper, so results that
            // background threads post back are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not met within 10 s");
            try {
                // The short sleep lets background threads progress between passes instead of
                // spinning.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Starts the feed stand-in on a free port and points the metadata's feed links at it, before
     * the database is first opened, so the feeds are stored with these links.
     */
    public static HttpServer startFeedServer(ApplicationContext appContext) throws IOException {
        // Port 0 asks the system for any free port; the real port is read back from the server's
        // address.
        HttpServer server = FeedServer.start(0);
        for (MetadataModuleFeed feed : appContext.metadata.MetadataModuleFeeds)
            feed.Link = feed.Link.replace("localhost:18081", "127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /**
     * Starts the forum stand-in on a free port and points the forum module at it.
     */
    public static ForumServer startForumServer(ApplicationContext appContext) throws IOException {
        ForumServer server = ForumServer.start(0);
        // Only the first forum module is pointed at the server.
        appContext.metadata.MetadataModuleForums.get(0).Url = server.getUrl();
        return server;
    }

    /** Selects MainActivity's tab with this label, as a user would. */
    public static void selectTab(MainActivity activity, String label) {
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Labels are compared exactly, and every matching tab is selected in turn, so the last
            // match wins; no match leaves the selection as it was.
            if (tabs.getTabAt(i).getText().toString().equals(label))
                tabs.getTabAt(i).select();
        }
    }

    /** Types the text into a screen's field. */
    public static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Marks the activity's window as shown, as Android does once it is on screen. This host
     * leaves windows hidden, and image views (Fresco) load only in a shown window.
     */
    public static void showWindow(Activity activity) {
        // getViewRootImpl is non-null only once the decor view is attached, so the activity must
        // be shown through its lifecycle first.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ClassParameter.from(boolean.class, true));
    }
}
