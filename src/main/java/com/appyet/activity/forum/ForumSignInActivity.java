/*
 * Signs in to a forum module with a user name and password, then hands both to the credential
 * store together with that module. The button handler checks both fields. A ForumForms.SendTask
 * then calls the forum manager's login in the background and, on success, saves the credentials
 * and closes the screen.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.visitas.virtuales.visita.virtual.R;

import api.ApiResponses;
import model.ForumModule;

/**
 * Signs in to the forum of module ARG_MODULE_ID and keeps the credentials.
 */
public class ForumSignInActivity extends AppCompatActivity {

    private ApplicationContext appContext;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.activity_forum_sign_in);
        setTitle(R.string.screen_sign_in);
        ForumForms.applyTheme(this, R.id.sign_in_user_name, R.id.sign_in_password);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    private void signIn() {
        String userName = ForumForms.text(this, R.id.sign_in_user_name);
        // Unlike the user name, the password is read untrimmed, so leading and trailing spaces
        // stay part of it.
        String password = ((TextView) findViewById(R.id.sign_in_password)).getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.screen_sign_in_missing, Toast.LENGTH_LONG).show();
            return;
        }
        // Looked up on the main thread before the task starts, so onSent saves the credentials
        // against this screen's module.
        final ForumModule forum = appContext.forumManager.getForumModule(moduleId);
        new ForumForms.SendTask(this, R.id.sign_in_button, R.id.sign_in_progress) {
            @Override
            ApiResponses.ActionResult send() {
                // login receives only the user name and password, not moduleId.
                return appContext.forumManager.login(userName, password);
            }

            @Override
            void onSent() {
                appContext.credentialStore.save(forum, userName, password);
                // No result code is set before the activity finishes.
                finish();
            }
        }.execute();
    }
}
