package com.appyet.context;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * User settings kept in the default SharedPreferences.
 */
public class Settings {

    private final Context context;

    public Settings(Context context) {
        this.context = context;
    }

    /** 1: search in the toolbar menu, 2: also the search bar under the toolbar. */
    public int getSearchBarMode() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("SEARCH_BAR_MODE", 1);
    }
}
