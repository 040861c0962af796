package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.visitas.virtuales.visita.virtual.R;

import api.ApiResponses;
import support.AsyncLoadTask;
import util.ErrorLogger;

/**
 * Sends a new conversation (recipient, subject, body) in module ARG_MODULE_ID; result 1 on
 * success.
 */
public class ForumNewConversationActivity extends AppCompatActivity {

    private ApplicationContext appContext;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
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
        if (TextUtils.isEmpty(recipient) || TextUtils.isEmpty(subject) || TextUtils.isEmpty(body)) {
            Toast.makeText(this, R.string.screen_new_conversation_missing, Toast.LENGTH_LONG).show();
            return;
        }
        new NewConversationTask(recipient, subject, body).execute();
    }

    private class NewConversationTask extends AsyncLoadTask<Void, Void, ApiResponses.ActionResult> {
        private final String recipient;
        private final String subject;
        private final String body;

        NewConversationTask(String recipient, String subject, String body) {
            this.recipient = recipient;
            this.subject = subject;
            this.body = body;
        }

        @Override
        public void onPreExecute() {
            findViewById(R.id.new_conversation_send).setEnabled(false);
            findViewById(R.id.new_conversation_progress).setVisibility(View.VISIBLE);
        }

        @Override
        public ApiResponses.ActionResult doInBackground(Void... params) {
            try {
                return appContext.forumManager.newConversation(moduleId, recipient, subject, body);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResponses.ActionResult result) {
            if (isFinishing()) {
                return;
            }
            findViewById(R.id.new_conversation_send).setEnabled(true);
            findViewById(R.id.new_conversation_progress).setVisibility(View.GONE);
            if (result != null && result.success) {
                setResult(1);
                finish();
            } else if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(ForumNewConversationActivity.this, result.message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForumNewConversationActivity.this, R.string.standard_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
