/*
 * Shows the search results for a query in a forum module. The query becomes the toolbar subtitle.
 * Together with the module id and the Search mode, it also becomes the arguments of a
 * ForumTopicFragment placed in forum_search_frame. A tapped result comes back through
 * onForumSelected, which opens the topic page from the shared forum state.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.psc.memory.codes.R;

import app.core.common.AppTypes.DisplayMode;
import app.forum.topic.ForumTopicFragment;

/**
 * The topics of forum module ARG_MODULE_ID that match ARG_SEARCH_QUERY: a ForumTopicFragment in
 * Search mode. A tapped topic opens its page.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumNavigationListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        getSupportActionBar().setSubtitle(query);
        // Only on first creation; after a rotation the restored fragment keeps its own arguments
        // and state.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.forum_search_frame, fragment).commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        // Built from forumState.selectedItem, not from the ids passed in.
        startActivity(appContext.forumService.buildTopicIntent(moduleId, appContext.forumState.selectedItem));
    }
}
