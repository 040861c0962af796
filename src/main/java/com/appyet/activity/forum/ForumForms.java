package com.appyet.activity.forum;

import android.app.Activity;
import android.widget.TextView;

import com.appyet.context.ApplicationContext;
import com.visitas.virtuales.visita.virtual.R;

import core.ThemeUtils;

/**
 * Shared bits of the forum form screens (sign-in, new topic, new conversation).
 */
final class ForumForms {

    private ForumForms() {
    }

    /** Window background and text colours of the theme. */
    static void applyTheme(Activity activity, int... textViewIds) {
        ThemeUtils.applyTheme(activity);
        boolean dark = ((ApplicationContext) activity.getApplicationContext()).themeManager.isDarkTheme();
        int textColor = activity.getResources().getColor(dark ? R.color.main_text_dark : R.color.main_text_light);
        int hintColor = activity.getResources().getColor(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);
        for (int id : textViewIds) {
            TextView view = (TextView) activity.findViewById(id);
            view.setTextColor(textColor);
            view.setHintTextColor(hintColor);
        }
    }

    /** The trimmed text of a field. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }
}
