/*
 * Wraps Android's locale-aware date formatting so a date can be shown as relative, clock or
 * calendar text, and isSameDay tells whether two dates fall on the same calendar day.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates as the lists show them: today's as a relative or clock time, older ones as a date.
 */
public final class DateUtils {
    private DateUtils() {
    }

    public static boolean isSameDay(Date date, Date other) {
        // Both calendars use the default time zone, so the same instant can land on different days
        // on devices set to different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        Calendar otherCalendar = Calendar.getInstance();
        otherCalendar.setTime(other);
        // Year and day of year must both match, so the same day of year in two different years is
        // not the same day.
        return calendar.get(Calendar.YEAR) == otherCalendar.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == otherCalendar.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * "5 minutes ago" style text, measured from now.
     */
    public static CharSequence getRelativeTime(Context context, Date date, TimeZone timeZone) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * The clock time in the given time zone.
     */
    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        // getTimeFormat follows the device's 12- or 24-hour setting.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * The date in the given time zone.
     */
    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
