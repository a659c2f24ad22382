/*
 * Runs the whole app against local servers on fixed ports and looks at it as a person would. For
 * each tab, from the last down to the first, the main looper is run for three seconds of wall time
 * so that server replies and delayed UI steps land, and then the shown text of the window is
 * walked and printed. Because the loop counts down, it ends with tab 0 selected, and that is the
 * screen the bitmap captures. The TwitterApiServer is stopped before drawing and the forum server
 * only afterwards.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.stub.FeedServer;
import com.appyet.stub.ForumServer;
import com.appyet.stub.TwitterApiServer;
import com.google.android.material.tabs.TabLayout;
import com.psc.memory.codes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README: starts the stand-in servers, launches MainActivity under
 * Robolectric, prints the text of each tab's screen (the last first) and writes screenshot.png of
 * the first. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        FeedServer.start(18081);
        TwitterApiServer twitterApi = TwitterApiServer.start(18083);
        ForumServer forumServer = ForumServer.start(18082);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.showWindow(activity);
        // The feeds are fetched once, as a pull-to-refresh on a feed list does.
        ((ApplicationContext) activity.getApplication()).syncManager.syncAll(true);
        View root = activity.getWindow().getDecorView();
        TabLayout tabs = activity.findViewById(R.id.home_tab_pager_tab);
        for (int i = tabs.getTabCount() - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            // Real time, not the shadow clock, is used because replies arrive from server threads;
            // idle() runs whatever the main looper has queued since the last pass, every 50 ms for
            // 3 s.
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("Screen text (tab " + tabs.getTabAt(i).getText() + "):\n" + text);
        }
        twitterApi.stop();

        // The root has a size only because the window was shown and laid out; a width or height of
        // 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, so the file is written to the run's working directory.
        File out = new File("screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        forumServer.stop();
    }

    private static void collectText(View view, StringBuilder text) {
        // isShown checks this view and all its ancestors, so a hidden subtree is skipped whole,
        // including text kept in screens that are not on show.
        if (!view.isShown())
            return;
        // Buttons and other TextView subclasses are collected too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collectText(group.getChildAt(i), text);
        }
    }
}
