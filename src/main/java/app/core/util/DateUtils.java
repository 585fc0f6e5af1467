/*
 * Date helpers for the forum lists: a same-day test and three formatters that show a Date as a
 * time of day, a relative span or a medium date.
 */
package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Dates as the forum lists show them: time of day or relative for today, the date otherwise. */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * Compares year and day of year in the device's default time zone, not in a zone the caller
     * passes.
     */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static CharSequence formatTime(Context context, Date date, TimeZone timeZone) {
        // Follows the device's 12- or 24-hour setting and shows the time in the given zone.
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static CharSequence formatRelative(Context context, Date date, TimeZone timeZone) {
        // Measured against the current clock with minute resolution, so a date 90 seconds ago
        // shows as one minute ago.
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS);
    }

    public static CharSequence formatDate(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getMediumDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
