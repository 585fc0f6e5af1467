/*
 * Signs in to one forum module. signIn stores the typed username and password in private shared
 * preferences under keys suffixed with the module id. It then calls the forum service's signIn for
 * that module in the background. On success the activity finishes with RESULT_OK. On failure both
 * keys are removed again and the server's message, or a default, is shown.
 */
package com.appyet.activity.forum;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.sport.sport24.R;

import app.core.helper.AsyncLoadTask;
import app.core.service.forum.ServiceResult;

/** Signs in to a forum module (ARG_MODULE_ID); keeps the credentials when the server accepts them. */
public class ForumSignInActivity extends AppCompatActivity {
    public static final String PREFS = "forum_credentials";
    public static final String KEY_USER = "user_";
    /**
     * Keys are these prefixes plus the module id, for example user_3 and password_3 for module 3,
     * so each module keeps its own account.
     */
    public static final String KEY_PASSWORD = "password_";

    private long moduleId;
    private EditText userView;
    private EditText passwordView;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        userView = findViewById(R.id.forum_user);
        passwordView = findViewById(R.id.forum_password);
        messageView = findViewById(R.id.forum_message);
        // The last stored username is filled in, or left blank when none is stored.
        userView.setText(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_USER + moduleId, ""));
        Button button = findViewById(R.id.forum_submit);
        button.setOnClickListener(v -> signIn());
    }

    private void signIn() {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // commit writes synchronously, so both values are stored before the background sign-in
        // starts.
        prefs.edit().putString(KEY_USER + moduleId, userView.getText().toString().trim())
                .putString(KEY_PASSWORD + moduleId, passwordView.getText().toString()).commit();
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        new AsyncLoadTask<Void, Void, ServiceResult<Void>>() {
            @Override
            public ServiceResult<Void> doInBackground(Void... params) {
                try {
                    return appContext.forumManager.signIn(moduleId);
                } catch (Exception e) {
                    // A thrown exception becomes a failed result, which triggers the credential
                    // removal below.
                    return new ServiceResult<>(false, e.getMessage(), null);
                }
            }

            @Override
            public void onPostExecute(ServiceResult<Void> result) {
                if (result.success) {
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                // After a failed sign-in both keys are gone, so the next open starts with a blank
                // username.
                prefs.edit().remove(KEY_USER + moduleId).remove(KEY_PASSWORD + moduleId).commit();
                messageView.setText(result.message != null ? result.message : getString(R.string.forum_sign_in_failed));
            }
        }.execute();
    }
}
