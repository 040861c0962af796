/*
 * Saves and reads a forum module's user name and password in a private SharedPreferences file of
 * its own, named from the module id, so two modules never share a sign-in; both getters return
 * null until save has run for that module.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import model.ForumModule;

/**
 * Keeps the forum sign-in of each module (SharedPreferences "forum_credentials_" + module id).
 */
public class CredentialStore {

    private final Context context;

    public CredentialStore(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs(ForumModule forum) {
        return context.getSharedPreferences("forum_credentials_" + forum.moduleId, Context.MODE_PRIVATE);
    }

    public String getUserName(ForumModule forum) {
        return prefs(forum).getString("USER_NAME", null);
    }

    public String getPassword(ForumModule forum) {
        return prefs(forum).getString("PASSWORD", null);
    }

    public void save(ForumModule forum, String userName, String password) {
        prefs(forum).edit().putString("USER_NAME", userName).putString("PASSWORD", password).apply();
    }
}
