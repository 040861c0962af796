/*
 * Collects a recipient, subject and body and sends them as a new conversation through the forum
 * manager of the module passed as ARG_MODULE_ID. The click handler checks that the trimmed fields
 * are filled before it starts a ForumForms.SendTask. On success the activity sets
 * RESULT_FIRST_USER and closes. On failure it stays open with its input.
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
 * Sends a new conversation (recipient, subject, body) in module ARG_MODULE_ID; result RESULT_FIRST_USER on
 * success.
 */
public class ForumNewConversationActivity extends AppCompatActivity {

    private ApplicationContext appContext;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // A missing extra gives module id 0.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.activity_forum_new_conversation);
        setTitle(R.string.screen_new_conversation);
        ForumForms.applyTheme(this, R.id.new_conversation_recipient, R.id.new_conversation_subject,
                R.id.new_conversation_body);

        findViewById(R.id.new_conversation_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
    }

    private void send() {
        String recipient = ForumForms.text(this, R.id.new_conversation_recipient);
        String subject = ForumForms.text(this, R.id.new_conversation_subject);
        String body = ForumForms.text(this, R.id.new_conversation_body);
        // Checked before any network call. A blank field shows the missing-fields message and
        // nothing is sent.
        if (TextUtils.isEmpty(recipient) || TextUtils.isEmpty(subject) || TextUtils.isEmpty(body)) {
            Toast.makeText(this, R.string.screen_new_conversation_missing, Toast.LENGTH_LONG).show();
            return;
        }
        // The task captures the values read at click time, so edits made during the send do not
        // change what is sent.
        new ForumForms.SendTask(this, R.id.new_conversation_send, R.id.new_conversation_progress) {
            @Override
            ApiResponses.ActionResult send() {
                return appContext.forumManager.newConversation(moduleId, recipient, subject, body);
            }

            @Override
            void onSent() {
                setResult(RESULT_FIRST_USER);
                finish();
            }
        }.execute();
    }
}
