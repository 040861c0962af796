/*
 * Hosts the app's module screens. onCreate themes the toolbar and content frame, adds one bottom
 * bar tab per module from the module manager, and opens the first module on a fresh start.
 * openModule replaces the content frame with a forum root, explore or home fragment, chosen by
 * module type. Back first pops screens from a forum root's own child back stack before it leaves
 * the activity. Topic and conversation selections arrive through the two listener interfaces and
 * open the matching forum web page with an ACTION_VIEW intent.
 */
package com.appyet.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.HomeFragment;
import com.appyet.view.BottomBar;
import com.visitas.virtuales.visita.virtual.R;

import java.util.List;

import api.ApiResponses;
import app.forum.profile.ForumConversationFragment;
import app.forum.profile.ForumRootFragment;
import app.forum.profile.ForumTopicFragment;
import listener.ResumeListener;
import model.ForumModule;
import model.TopicItem;
import util.ColorUtils;
import util.ErrorLogger;

/**
 * The main screen: toolbar, content frame and one bottom bar tab per module.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener,
        ForumConversationFragment.OnConversationSelectedListener {

    private ApplicationContext appContext;
    private View appBar;
    private ResumeListener resumeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);

        // Color.parseColor accepts forms such as #RRGGBB and throws on anything else, which makes
        // onCreate fail.
        int barColor = Color.parseColor(appContext.themeManager.getThemeSettings().ActionBarBgColor);
        // The tab titles, toolbar title and overflow icon all use this colour, which ColorUtils
        // derives from the bar colour.
        int barTextColor = ColorUtils.textColorFor(barColor);

        appBar = findViewById(R.id.app_bar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(barColor);
        toolbar.setTitleTextColor(barTextColor);
        // getOverflowIcon can return null, so the tint is applied only when an icon exists.
        if (toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setColorFilter(barTextColor, PorterDuff.Mode.SRC_ATOP);
        }
        setSupportActionBar(toolbar);

        if (appContext.themeManager.isDarkTheme()) {
            findViewById(R.id.content_frame).setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            findViewById(R.id.content_frame).setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }

        BottomBar bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
        bottomBar.setBackgroundColor(barColor);
        // Stored on the application context, and openModule reaches the bar through it to show it
        // and select a tab.
        appContext.bottomBar = bottomBar;

        final List<Module> modules = appContext.moduleManager.getModules();
        for (int i = 0; i < modules.size(); i++) {
            // Each listener captures its own index. openModule reads the module list again at
            // click time, so tab i opens whatever module is at index i then.
            final int index = i;
            TextView tab = bottomBar.addTab(modules.get(i).name, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openModule(index);
                }
            });
            tab.setTextColor(barTextColor);
        }

        // On recreation the fragment manager restores the content frame itself, so module 0 is
        // opened only on a fresh start. When there are no modules, nothing is opened.
        if (savedInstanceState == null && !modules.isEmpty()) {
            openModule(0);
        }
    }

    /**
     * Shows the module at the given bottom bar index in the content frame.
     */
    public void openModule(int index) {
        // Throws IndexOutOfBoundsException when the index is outside the module list.
        Module module = appContext.moduleManager.getModules().get(index);
        Fragment fragment;
        // Any other type, null included, gets the home screen.
        if ("Forum".equals(module.type)) {
            fragment = new ForumRootFragment();
            Bundle args = new Bundle();
            args.putLong("ModuleId", module.id);
            fragment.setArguments(args);
        } else if ("Explore".equals(module.type)) {
            fragment = new ExploreFragment();
        } else {
            fragment = new HomeFragment();
        }

        // the forum root binds its own listener when it resumes
        resumeListener = null;
        // The tag is Module plus the id, for example Module7 for id 7. Nothing is added to the
        // back stack, so Back never returns to the previous module.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, "Module" + module.id)
                .commit();

        setTitle(module.name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // A previous screen may have hidden the toolbar, so every switch shows the toolbar and the
        // bottom bar again.
        showToolbar(null);
        appContext.bottomBar.show();
        appContext.bottomBar.selectTab(index);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For modules that set no listener this stays null, and onResume does nothing extra.
        if (resumeListener != null) {
            resumeListener.onResume();
        }
    }

    public void setResumeListener(ResumeListener listener) {
        this.resumeListener = listener;
    }

    public boolean isToolbarVisible() {
        return appBar.getVisibility() == View.VISIBLE;
    }

    public void hideToolbar(View unused) {
        appBar.setVisibility(View.GONE);
    }

    public void showToolbar(View unused) {
        appBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves exactly like Back, so it also steps back inside a forum.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current instanceof ForumRootFragment) {
            FragmentManager children = current.getChildFragmentManager();
            int count = children.getBackStackEntryCount();
            // With two screens pushed, the first Back pops one and keeps the up arrow. With one
            // screen, popping returns to the forum tree and the arrow is removed. With none, the
            // default Back behaviour runs.
            if (count > 0) {
                children.popBackStack();
                if (count == 1 && getSupportActionBar() != null) {
                    // back at the forum tree, whose root needs no up arrow
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // forumId and topicId are not used. The topic comes from forumState.selectedTopic, which
        // must be set before this call or nothing opens.
        openSelectedTopic(this, moduleId);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        try {
            ForumModule forum = appContext.forumManager.getForumModule(moduleId);
            // Any exception, including ActivityNotFoundException when no app can open the link, is
            // logged instead of crashing the activity.
            openUrl(this, ApiResponses.getConversationUrl(forum, conversationId));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens the web page of the topic in forumState.selectedTopic.
     */
    public static void openSelectedTopic(Activity activity, long moduleId) {
        // Static so that ForumSearchActivity can reuse it with its own activity. The selected
        // topic lives on the application context, not on any activity.
        try {
            ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
            TopicItem item = appContext.forumState.selectedTopic;
            if (item == null) {
                return;
            }
            ForumModule forum = appContext.forumManager.getForumModule(moduleId);
            openUrl(activity, ApiResponses.getTopicUrl(forum, item.topicId, item.title, item.forumId, item.isAnnouncement));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private static void openUrl(Activity activity, String url) {
        // The URL comes from ApiResponses, which appends an encoded id to the forum site address.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
