/*
 * Signs a user in to a forum module from a two-field form. Each tap on the button builds a
 * SignInTask, which copies the typed values at that moment and calls the forum service off the
 * main thread. On success it stores the user name and password for the module through Preferences
 * and closes with RESULT_OK. Failure keeps the screen open and shows a toast.
 */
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
import app.data.model.ForumModule;

/**
 * Signs in to forum module ARG_MODULE_ID with a user name and a password. Once signed in it
 * stores them and returns RESULT_OK; a refused sign-in shows the server's message and stays.
 */
public class ForumSignInActivity extends AppCompatActivity {
    private EditText userNameView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        setSupportActionBar(findViewById(R.id.toolbar));
        userNameView = findViewById(R.id.user_name);
        passwordView = findViewById(R.id.password);
        // Every tap builds its own task, so two quick taps send two sign-in requests.
        findViewById(R.id.sign_in).setOnClickListener(v -> new SignInTask().execute());
    }

    private class SignInTask extends BackgroundTask<Void, Void, ApiResult<Void>> {
        /**
         * Field initialisers run when the task is built on the main thread, so the views are read
         * there rather than in doInBackground; the user name is trimmed, the password kept exactly
         * as typed.
         */
        private final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        private final ForumModule module = appContext.forumService.getForumModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        private final String userName = userNameView.getText().toString().trim();
        private final String password = passwordView.getText().toString();

        @Override
        protected ApiResult<Void> doInBackground(Void... params) {
            try {
                return appContext.forumService.signIn(userName, password);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Any exception becomes null, which onPostExecute shows as the standard error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResult<Void> result) {
            if (result != null && result.success) {
                // Credentials are stored only after the server accepts them, in the module's own
                // preferences file.
                appContext.preferences.setUserName(module, userName);
                appContext.preferences.setPassword(module, password);
                setResult(RESULT_OK);
                finish();
            } else {
                // The server's message is shown when it has one; a null result or an empty message
                // falls back to the standard error text.
                Toast.makeText(ForumSignInActivity.this, result == null || TextUtils.isEmpty(result.message)
                        ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
