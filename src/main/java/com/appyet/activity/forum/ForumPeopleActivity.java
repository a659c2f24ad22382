/*
 * Shows, as a plain one-line list, the user names the forum service reports as online for the
 * module id in the intent. onCreate lays out the screen and starts LoadPeopleTask. The task
 * fetches the users off the main thread and hands the names to onPostExecute. A null list means
 * the fetch threw, and it becomes an error toast instead of a list.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.psc.memory.codes.R;

import java.util.ArrayList;
import java.util.List;

import app.core.helper.BackgroundTask;
import app.core.util.ErrorLogger;
import app.data.model.ForumModule;

/**
 * The members signed in to forum module ARG_MODULE_ID now, by name.
 */
public class ForumPeopleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_people);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The task starts on every creation, rotation included, so the list is fetched again each
        // time.
        new LoadPeopleTask().execute();
    }

    private class LoadPeopleTask extends BackgroundTask<Void, Void, List<String>> {
        /**
         * Read when the task is built on the main thread; a missing extra gives 0.
         */
        private final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);

        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                List<String> names = new ArrayList<>();
                for (ForumModule.User user : ((ApplicationContext) getApplicationContext()).forumService.getOnlineUsers(moduleId))
                    names.add(user.userName);
                return names;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // null rather than an empty list, so onPostExecute can tell a failed fetch from
                // nobody being online.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> names) {
            if (names == null)
                Toast.makeText(ForumPeopleActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            else
                ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(ForumPeopleActivity.this, android.R.layout.simple_list_item_1, names));
        }
    }
}
