/*
 * Shows forum search results by placing a ForumTopicFragment in Search display mode into its
 * frame, with the module id and query taken from the intent. The query also serves as the action
 * bar title. A tapped result reaches onForumSelected and opens as a web page through
 * MainActivity.openSelectedTopic.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ContextTypes.DisplayMode;
import com.visitas.virtuales.visita.virtual.R;

import app.forum.profile.ForumTopicFragment;
import core.ThemeUtils;

/**
 * Lists the topics of a forum module matching ARG_SEARCH_QUERY.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnForumSelectedListener {

    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_search);
        ThemeUtils.applyTheme(this);

        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(query);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the existing fragment, so a new one with a
        // fresh search is added only on first creation.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_search_frame, fragment, "ForumTopicFragment")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen and returns to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        // forumId and topicId are not used. The topic is read from the shared forum state.
        MainActivity.openSelectedTopic(this, moduleId);
    }
}
