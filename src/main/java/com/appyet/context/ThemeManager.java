/*
 * Loads theme_config.json once, in the constructor, into one ThemeSettings object and serves its
 * values; the colour getters parse the stored strings into ARGB ints on every call.
 */
package com.appyet.context;

import android.content.Context;
import android.graphics.Color;

import com.visitas.virtuales.visita.virtual.R;

import org.json.JSONObject;

import util.ErrorLogger;

/**
 * Gives the screens the shipped theme (res/raw/theme_config.json).
 */
public class ThemeManager {

    private final ThemeSettings themeSettings = new ThemeSettings();

    public ThemeManager(Context context) {
        try {
            JSONObject json = new JSONObject(RawResources.readText(context, R.raw.theme_config));
            themeSettings.DarkTheme = json.getBoolean("DarkTheme");
            themeSettings.ActionBarBgColor = json.getString("ActionBarBgColor");
            themeSettings.FloatActionButtonBgColor = json.getString("FloatActionButtonBgColor");
            themeSettings.AccentColor = json.getString("AccentColor");
            themeSettings.BadgeBgColor = json.getString("BadgeBgColor");
            themeSettings.BadgeTextColor = json.getString("BadgeTextColor");
        } catch (Exception ex) {
            // A read failure or missing key is logged; keys read before it keep their values, and
            // the rest stay false or null.
            ErrorLogger.log(ex);
        }
    }

    public boolean isDarkTheme() {
        return themeSettings.DarkTheme;
    }

    public ThemeSettings getThemeSettings() {
        return themeSettings;
    }

    /**
     * Color.parseColor throws when the string is null or not a colour, as after a failed load.
     */
    public int getAccentColor() {
        return Color.parseColor(themeSettings.AccentColor);
    }

    public int getBadgeBackgroundColor() {
        return Color.parseColor(themeSettings.BadgeBgColor);
    }

    public int getBadgeTextColor() {
        return Color.parseColor(themeSettings.BadgeTextColor);
    }
}
