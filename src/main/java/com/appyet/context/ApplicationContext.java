/*
 * Creates the app-wide managers once, in onCreate, and keeps them in public fields that screens
 * reach by casting the application context. ThemeManager and ModuleManager read their shipped JSON
 * in their constructors, so the theme and module list are ready before any screen starts.
 */
package com.appyet.context;

import android.app.Application;
import android.view.View;

import com.appyet.manager.ForumApi;
import com.appyet.manager.ForumManager;
import com.appyet.view.BottomBar;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The application: holds the app-wide managers and state the screens share.
 */
public class ApplicationContext extends Application {

    public ForumManager forumManager;
    public ForumApi forumApi;
    public ThemeManager themeManager;
    public Settings settings;
    public CredentialStore credentialStore;
    public ForumState forumState;
    public ModuleManager moduleManager;
    public Analytics analytics;
    /** Set by MainActivity when its layout is built. */
    public BottomBar bottomBar;

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialising Fresco only when it has not been done yet keeps a second initialize call
        // from running.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this);
        }
        themeManager = new ThemeManager(this);
        settings = new Settings(this);
        credentialStore = new CredentialStore(this);
        forumState = new ForumState();
        moduleManager = new ModuleManager(this);
        analytics = new Analytics();
        forumApi = new ForumApi();
        forumManager = new ForumManager(this);
    }

    /**
     * True when the current configuration lays views out right to left.
     */
    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
