/*
 * Hosts ForumSettingsFragment and passes on the module id that this activity was started with.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.visitas.virtuales.visita.virtual.R;

import app.forum.profile.ForumSettingsFragment;
import core.ThemeUtils;

/**
 * Hosts the forum settings of module ARG_MODULE_ID.
 */
public class ForumSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this);
        setTitle(R.string.screen_forum_settings);

        // Added only on first creation. The platform fragment manager places it in
        // android.R.id.content, the whole content area of the activity.
        if (savedInstanceState == null) {
            ForumSettingsFragment fragment = new ForumSettingsFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            fragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }
}
