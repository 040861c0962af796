package util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Formats dates and times in the user's locale and a given time zone. */
public final class DateFormatter {

    private DateFormatter() {
    }

    /** Medium date followed by the time. */
    public static String format(Context context, Date date, TimeZone zone) {
        return formatDate(context, date, zone) + " " + formatTime(context, date, zone);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        DateFormat df = android.text.format.DateFormat.getTimeFormat(context);
        df.setTimeZone(zone);
        return df.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        DateFormat df = android.text.format.DateFormat.getMediumDateFormat(context);
        df.setTimeZone(zone);
        return df.format(date);
    }

    /** True when both dates fall on the same calendar day in the default time zone. */
    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }
}
