package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.psc.memory.codes.R;

import java.util.Arrays;
import java.util.List;

import app.core.helper.BackgroundTask;
import app.core.service.ForumService.ApiResult;
import app.core.util.ErrorLogger;

/**
 * Starts a conversation in forum module ARG_MODULE_ID: recipients (user names separated by
 * commas), a title and a message. Returns RESULT_FIRST_USER (1) once sent; empty recipients are
 * refused.
 */
public class ForumNewConversationActivity extends AppCompatActivity {
    private EditText recipientsView;
    private EditText titleView;
    private EditText messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        setSupportActionBar(findViewById(R.id.toolbar));
        recipientsView = findViewById(R.id.recipients);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        findViewById(R.id.send).setOnClickListener(v -> {
            if (recipientsView.getText().toString().trim().isEmpty())
                Toast.makeText(this, R.string.recipients_required, Toast.LENGTH_LONG).show();
            else
                new SendTask().execute();
        });
    }

    private class SendTask extends BackgroundTask<Void, Void, ApiResult<String>> {
        private final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        private final List<String> recipients = Arrays.asList(recipientsView.getText().toString().trim().split("\\s*,\\s*"));
        private final String title = titleView.getText().toString().trim();
        private final String message = messageView.getText().toString();

        @Override
        protected ApiResult<String> doInBackground(Void... params) {
            try {
                return ((ApplicationContext) getApplicationContext()).forumService.newConversation(moduleId, recipients, title, message);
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
                Toast.makeText(ForumNewConversationActivity.this, result == null || TextUtils.isEmpty(result.message)
                        ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
