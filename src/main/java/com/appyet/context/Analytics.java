// Stand-in for an analytics service: it only logs the screens shown.
package com.appyet.context;

import android.util.Log;

public class Analytics {

    public void trackScreen(ContextTypes.ScreenType screen) {
        Log.i("Analytics", "screen " + screen);
    }
}
