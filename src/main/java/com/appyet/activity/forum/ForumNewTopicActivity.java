package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.psc.memory.codes.R;

import app.core.helper.BackgroundTask;
import app.core.service.ForumService.ApiResult;
import app.core.util.ErrorLogger;

/**
 * Posts a new topic, a title and a message, into forum ARG_FORUM_ID of module ARG_MODULE_ID.
 * Returns RESULT_FIRST_USER once posted; an empty title is refused.
 */
public class ForumNewTopicActivity extends AppCompatActivity {
    private EditText titleView;
    private EditText messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic);
        setSupportActionBar(findViewById(R.id.toolbar));
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(v -> {
            if (titleView.getText().toString().trim().isEmpty())
                Toast.makeText(this, R.string.title_required, Toast.LENGTH_LONG).show();
            else
                new PostTask().execute();
        });
    }

    private class PostTask extends BackgroundTask<Void, Void, ApiResult<String>> {
        private final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        private final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        private final String title = titleView.getText().toString().trim();
        private final String message = messageView.getText().toString();

        @Override
        protected ApiResult<String> doInBackground(Void... params) {
            try {
                return ((ApplicationContext) getApplicationContext()).forumService.newTopic(moduleId, forumId, title, message);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResult<String> result) {
            if (result != null && result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                Toast.makeText(ForumNewTopicActivity.this, result == null || TextUtils.isEmpty(result.message)
                        ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
