package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.psc.memory.codes.R;

import java.util.List;
import java.util.TimeZone;

import app.core.data.forum.ForumMessage;
import app.core.helper.BackgroundTask;
import app.core.service.ForumService;
import app.core.service.ForumService.ApiResult;
import app.core.util.DateUtils;
import app.core.util.ErrorLogger;

/**
 * The messages of forum module ARG_MODULE_ID, each with its author, date and text: those of
 * conversation ARG_CONVERSATION_ID when given, else the user's inbox.
 */
public class ForumMessageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_message);
        setSupportActionBar(findViewById(R.id.toolbar));
        new MessageLoadTask().execute();
    }

    private class MessageLoadTask extends BackgroundTask<Void, Void, ApiResult<List<ForumMessage>>> {
        private final long moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        private final String conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");

        @Override
        protected ApiResult<List<ForumMessage>> doInBackground(Void... params) {
            try {
                ForumService forumService = ((ApplicationContext) getApplicationContext()).forumService;
                return conversationId == null ? forumService.getInboxMessages(moduleId)
                        : forumService.getConversationMessages(moduleId, conversationId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResult<List<ForumMessage>> result) {
            if (result != null && result.success) {
                ((ListView) findViewById(R.id.list)).setAdapter(new MessageAdapter(result.data));
            } else {
                Toast.makeText(ForumMessageActivity.this, result == null || TextUtils.isEmpty(result.message)
                        ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
            }
        }
    }

    private class MessageAdapter extends ArrayAdapter<ForumMessage> {
        MessageAdapter(List<ForumMessage> messages) {
            super(ForumMessageActivity.this, R.layout.forum_message_item, messages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.forum_message_item, parent, false);
            ForumMessage message = getItem(position);
            ((TextView) convertView.findViewById(R.id.message_author)).setText(message.author);
            ((TextView) convertView.findViewById(R.id.message_date)).setText(DateUtils.formatDate(getContext(), message.date, TimeZone.getDefault())
                    + " " + DateUtils.formatTime(getContext(), message.date, TimeZone.getDefault()));
            ((TextView) convertView.findViewById(R.id.message_text)).setText(message.text);
            return convertView;
        }
    }
}
