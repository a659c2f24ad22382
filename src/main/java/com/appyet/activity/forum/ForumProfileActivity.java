/*
 * Shows a user's topics in a forum module under two tabs, each tagged with the DisplayMode it
 * stands for. Selecting a tab calls showTopics, which builds a new ForumTopicFragment from the
 * intent's module id, user name and user id plus that mode, and swaps it into forum_frame. The
 * fragment reports a tapped topic through onForumSelected, which opens the topic page.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.psc.memory.codes.R;

import app.core.common.AppTypes.DisplayMode;
import app.forum.topic.ForumTopicFragment;

/**
 * The topics of user ARG_USER_NAME (ARG_USER_ID) in forum module ARG_MODULE_ID, in two tabs:
 * those the user started and those the user replied to. A tapped topic opens its page.
 */
public class ForumProfileActivity extends AppCompatActivity implements ForumTopicFragment.ForumNavigationListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_profile);
        setSupportActionBar(findViewById(R.id.toolbar));
        // setSupportActionBar ran just before, so the action bar exists here.
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("ARG_USER_NAME"));
        TabLayout tabs = findViewById(R.id.forum_profile_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.started_topics).setTag(DisplayMode.StartedBy));
        tabs.addTab(tabs.newTab().setText(R.string.replied_topics).setTag(DisplayMode.RepliedBy));
        // The listener is attached only after both tabs are added, so the automatic selection of
        // the first tab fires no callback; the first list is shown explicitly below instead.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTopics((DisplayMode) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // After recreation the fragment manager brings the fragment back, so a new one is added
        // only on first creation.
        if (savedInstanceState == null)
            showTopics(DisplayMode.StartedBy);
    }

    private void showTopics(DisplayMode displayMode) {
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
        args.putString("ARG_USER_NAME", getIntent().getStringExtra("ARG_USER_NAME"));
        args.putString("ARG_USER_ID", getIntent().getStringExtra("ARG_USER_ID"));
        args.putSerializable("ARG_DISPLAY_MODE", displayMode);
        Fragment fragment = new ForumTopicFragment();
        fragment.setArguments(args);
        // replace removes the previous mode's fragment, so the frame holds one list at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.forum_frame, fragment).commit();
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // The ids passed in are not used: the topic comes from forumState.selectedItem, which must
        // already hold the tapped item when this is called.
        startActivity(appContext.forumService.buildTopicIntent(moduleId, appContext.forumState.selectedItem));
    }
}
