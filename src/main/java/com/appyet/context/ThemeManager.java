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
        themeSettings.DarkTheme = false;
        themeSettings.ActionBarBgColor = "#3F51B5";
        themeSettings.FloatActionButtonBgColor = "#FF4081";
        themeSettings.AccentColor = "#FF4081";
        themeSettings.BadgeBgColor = "#FF4081";
        themeSettings.BadgeTextColor = "#FFFFFF";
        try {
            JSONObject json = new JSONObject(RawResources.readText(context, R.raw.theme_config));
            themeSettings.DarkTheme = json.optBoolean("DarkTheme", themeSettings.DarkTheme);
            themeSettings.ActionBarBgColor = json.optString("ActionBarBgColor", themeSettings.ActionBarBgColor);
            themeSettings.FloatActionButtonBgColor = json.optString("FloatActionButtonBgColor", themeSettings.FloatActionButtonBgColor);
            themeSettings.AccentColor = json.optString("AccentColor", themeSettings.AccentColor);
            themeSettings.BadgeBgColor = json.optString("BadgeBgColor", themeSettings.BadgeBgColor);
            themeSettings.BadgeTextColor = json.optString("BadgeTextColor", themeSettings.BadgeTextColor);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public boolean isDarkTheme() {
        return themeSettings.DarkTheme;
    }

    public ThemeSettings getThemeSettings() {
        return themeSettings;
    }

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
