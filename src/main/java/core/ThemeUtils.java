/*
 * Colours an activity's window background from the app's theme setting: the dark background colour
 * when the theme manager reports a dark theme, otherwise the light one. A null activity is
 * ignored.
 */
package core;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import com.appyet.context.ApplicationContext;
import com.visitas.virtuales.visita.virtual.R;

/** Applies the app's dark or light theme to an activity window. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static void applyTheme(Activity activity) {
        if (activity == null) {
            return;
        }
        // The application object must be ApplicationContext, or this cast throws.
        ApplicationContext app = (ApplicationContext) activity.getApplicationContext();
        int colorRes = app.themeManager.isDarkTheme()
                ? R.color.main_background_dark : R.color.main_background_light;
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, colorRes)));
    }
}
