/*
 * Posts a new forum topic. post checks the subject on the UI thread. An AsyncLoadTask then calls
 * the forum service's newTopic in the background with the module and forum ids from the intent. On
 * the UI thread the activity either finishes with result 1 or shows the failure text. Exceptions
 * in the background become a failed result with their message.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.sport.sport24.R;

import app.core.helper.AsyncLoadTask;
import app.core.service.forum.ServiceResult;

/** Posts a new topic in forum ARG_FORUM_ID of module ARG_MODULE_ID; finishes with result 1 once posted. */
public class ForumNewTopicActivity extends AppCompatActivity {
    private long moduleId;
    private String forumId;
    private EditText subjectView;
    private EditText bodyView;
    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // forumId is null when the extra is missing, and it is passed on as is.
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        subjectView = findViewById(R.id.forum_subject);
        bodyView = findViewById(R.id.forum_body);
        messageView = findViewById(R.id.forum_message);
        Button button = findViewById(R.id.forum_submit);
        button.setOnClickListener(v -> post());
    }

    private void post() {
        final String subject = subjectView.getText().toString().trim();
        final String body = bodyView.getText().toString();
        // Only the subject is required, checked after trimming. The body may be empty.
        if (subject.isEmpty()) {
            messageView.setText(R.string.forum_subject_required);
            return;
        }
        final ApplicationContext appContext = (ApplicationContext) getApplicationContext();
        new AsyncLoadTask<Void, Void, ServiceResult<String>>() {
            @Override
            public ServiceResult<String> doInBackground(Void... params) {
                try {
                    return appContext.forumManager.newTopic(moduleId, forumId, subject, body);
                } catch (Exception e) {
                    // A null exception message falls back to the standard error text in
                    // onPostExecute.
                    return new ServiceResult<>(false, e.getMessage(), null);
                }
            }

            @Override
            public void onPostExecute(ServiceResult<String> result) {
                if (result.success) {
                    // Result code 1 tells the starting activity that the topic was posted.
                    setResult(1);
                    finish();
                } else {
                    messageView.setText(result.message != null ? result.message : getString(R.string.standard_error_message));
                }
            }
        }.execute();
    }
}
