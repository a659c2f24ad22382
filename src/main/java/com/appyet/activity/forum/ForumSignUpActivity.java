/*
 * Registers a user in a forum module from a three-field form, then signs that user in. SignUpTask
 * captures the fields when the button is tapped. In one background call it runs signUp and, only
 * if that succeeds, signIn, so a single ApiResult reports whichever step decided the outcome. On
 * success the credentials go into Preferences and the screen closes with RESULT_OK.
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
 * Registers a new user of forum module ARG_MODULE_ID (user name, e-mail and password), then
 * signs in, stores the credentials and returns RESULT_OK; a refusal shows the server's message.
 */
public class ForumSignUpActivity extends AppCompatActivity {
    private EditText userNameView;
    private EditText emailView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_up);
        setSupportActionBar(findViewById(R.id.toolbar));
        userNameView = findViewById(R.id.user_name);
        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);
        findViewById(R.id.sign_up).setOnClickListener(v -> new SignUpTask().execute());
    }

    private class SignUpTask extends BackgroundTask<Void, Void, ApiResult<Void>> {
        private final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        /**
         * Looked up on the main thread when the task is built, like the text fields below.
         */
        private final ForumModule module = appContext.forumService.getForumModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        private final String userName = userNameView.getText().toString().trim();
        private final String email = emailView.getText().toString().trim();
        private final String password = passwordView.getText().toString();

        @Override
        protected ApiResult<Void> doInBackground(Void... params) {
            try {
                ApiResult<Void> result = appContext.forumService.signUp(module.moduleId, userName, email, password);
                // Sign-in runs only after a successful sign-up; a refused sign-up returns its own
                // result, so its message reaches the toast.
                return result.success ? appContext.forumService.signIn(userName, password) : result;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Either call throwing ends here as null, shown as the standard error.
                return null;
            }
        }

        @Override
        protected void onPostExecute(ApiResult<Void> result) {
            if (result != null && result.success) {
                // Stored only when sign-up and sign-in have both succeeded.
                appContext.preferences.setUserName(module, userName);
                appContext.preferences.setPassword(module, password);
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignUpActivity.this, result == null || TextUtils.isEmpty(result.message)
                        ? getString(R.string.standard_error_message) : result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
