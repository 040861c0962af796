package com.appyet.context;

/**
 * Theme values read from res/raw/theme_config.json. Colours are "#RRGGBB" strings.
 */
public class ThemeSettings {
    public boolean DarkTheme;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public String AccentColor;
    public String BadgeBgColor;
    public String BadgeTextColor;
}
