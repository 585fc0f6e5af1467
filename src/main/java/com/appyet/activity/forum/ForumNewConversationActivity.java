/*
 * Sends a new private forum conversation. send parses and checks the input on the UI thread. An
 * AsyncLoadTask then calls the forum service's newConversation in the background. On the UI thread
 * the activity either finishes with result 1 or shows the error in the message view. Exceptions in
 * the background are turned into a failed result, so they reach the user as a message.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.sport.sport24.R;

import java.util.ArrayList;
import java.util.List;

import app.core.helper.AsyncLoadTask;
import app.core.service.forum.ServiceResult;

/** Starts a private conversation (recipients: usernames, comma separated); finishes with result 1 once sent. */
public class ForumNewConversationActivity extends AppCompatActivity {
    private long moduleId;
    private EditText recipientsView;
    private EditText subjectView;
    private EditText bodyView;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_conversation);
        // The module id comes from the ARG_MODULE_ID extra, and is 0 when the extra is missing.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        recipientsView = findViewById(R.id.forum_recipients);
        subjectView = findViewById(R.id.forum_subject);
        bodyView = findViewById(R.id.forum_body);
        messageView = findViewById(R.id.forum_message);
        Button button = findViewById(R.id.forum_submit);
        button.setOnClickListener(v -> send());
    }

    private void send() {
        final List<String> recipients = new ArrayList<>();
        // Names are trimmed and empty parts dropped; for example "a, ,b " gives [a, b].
        for (String name : recipientsView.getText().toString().split(",")) {
            if (!name.trim().isEmpty()) recipients.add(name.trim());
        }
        final String subject = subjectView.getText().toString().trim();
        final String body = bodyView.getText().toString();
        // At least one recipient and a non-blank subject are needed. The body may be empty and is
        // sent untrimmed.
        if (recipients.isEmpty() || subject.isEmpty()) {
            messageView.setText(R.string.forum_recipients_required);
            return;
        }
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        new AsyncLoadTask<Void, Void, ServiceResult<String>>() {
            @Override
            public ServiceResult<String> doInBackground(Void... params) {
                try {
                    return appContext.forumManager.newConversation(moduleId, recipients, subject, body);
                } catch (Exception e) {
                    // The exception message may be null. onPostExecute then shows the standard
                    // error text instead.
                    return new ServiceResult<>(false, e.getMessage(), null);
                }
            }

            @Override
            public void onPostExecute(ServiceResult<String> result) {
                if (result.success) {
                    // Result code 1 tells the starting activity that the conversation was sent.
                    setResult(1);
                    finish();
                } else {
                    messageView.setText(result.message != null ? result.message : getString(R.string.standard_error_message));
                }
            }
        }.execute();
    }
}
