/*
 * Posts a new topic, made of a subject and a body, to the forum given by ARG_FORUM_ID in module
 * ARG_MODULE_ID. The fields are trimmed and checked, ForumForms.SendTask calls the forum manager
 * in the background, and success sets RESULT_FIRST_USER and finishes the activity.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.visitas.virtuales.visita.virtual.R;

import api.ApiResponses;

/**
 * Posts a new topic (subject + body) to forum ARG_FORUM_ID of module ARG_MODULE_ID; result RESULT_FIRST_USER on
 * success.
 */
public class ForumNewTopicActivity extends AppCompatActivity {

    private ApplicationContext appContext;
    private long moduleId;
    private String forumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        // Null when the extra is absent. It is passed to newTopic unchanged.
        forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        setContentView(R.layout.activity_forum_new_topic);
        setTitle(R.string.screen_new_topic);
        ForumForms.applyTheme(this, R.id.new_topic_subject, R.id.new_topic_body);

        findViewById(R.id.new_topic_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    private void send() {
        String subject = ForumForms.text(this, R.id.new_topic_subject);
        String body = ForumForms.text(this, R.id.new_topic_body);
        // Both fields must be non-empty after trimming. Otherwise a toast is shown and no request
        // is made.
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(body)) {
            Toast.makeText(this, R.string.screen_new_topic_missing, Toast.LENGTH_LONG).show();
            return;
        }
        // While the call runs, the send button stays disabled, so a second tap cannot start a
        // second post.
        new ForumForms.SendTask(this, R.id.new_topic_send, R.id.new_topic_progress) {
            @Override
            ApiResponses.ActionResult send() {
                return appContext.forumManager.newTopic(moduleId, forumId, subject, body);
            }

            @Override
            void onSent() {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        }.execute();
    }
}
