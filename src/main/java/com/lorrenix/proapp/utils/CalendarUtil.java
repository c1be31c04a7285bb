package com.lorrenix.proapp.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static helpers for converting and formatting Calendar values.
 */
public class CalendarUtil {
    public CalendarUtil() {
    }

    /**
     * Has no zone suffix and formats in the device's default time zone.
     */
    public static String getServerDateFormat(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(calendar.getTime());
    }

    public static String getServerDateFormatWithZone(Calendar calendar) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        StringBuilder sb = new StringBuilder(dateFormat.format(calendar.getTime()));

        // Puts a colon into the zone offset, for example "-0500" becomes "-05:00".
        sb.insert(sb.length() - 2, ':');

        return sb.toString();
    }

    /**
     * Utility method created to convert a parcelable timestamp in a calendar object.
     * If the timestamp is not positive, then null is returned.
     *
     * @param timestamp the parcelable timestamp (it is a long that will represent the number of ms)
     * @return the calendar with the provided ms or null
     */
    public static Calendar parcelableTimestampToCalendar(long timestamp) {
        // Zero and negative values both mean "no date", so a calendar at the epoch does not
        // survive a round trip.
        if (timestamp <= 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    /**
     * Utility method created to convert a calendar to a parcelable timestamp (ms).
     * If the calendar is null, then 0 is returned.
     *
     * @param calendar the calendar that will be converted to a parcelable object
     * @return the number of ms from the calendar to be used as a parcelable data or 0
     */
    public static long calendarToParcelableTimestamp(Calendar calendar) {
        // The inverse of parcelableTimestampToCalendar: null maps to 0, which maps back to null.
        return calendar != null ? calendar.getTimeInMillis() : 0;
    }

    /**
     * Compares the calendar day and year, each in its own calendar's time zone. Returns false if
     * either argument is null.
     */
    public static boolean isSameDay(Calendar calendar1, Calendar calendar2) {
        return calendar1 != null && calendar2 != null &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    /**
     * Matches to the second. Milliseconds are ignored.
     */
    public static boolean isSameDayTime(Calendar calendar1, Calendar calendar2) {
        return calendar1 != null && calendar2 != null &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.HOUR_OF_DAY) == calendar2.get(Calendar.HOUR_OF_DAY) &&
                calendar1.get(Calendar.MINUTE) == calendar2.get(Calendar.MINUTE) &&
                calendar1.get(Calendar.SECOND) == calendar2.get(Calendar.SECOND);
    }

    /**
     * Formats the month and the day of the month with its ordinal suffix.
     *
     * @param calendar the date to format
     * @return the formatted date
     */
    public static String getFormattedMonthAndDay(Calendar calendar) {
        int day = calendar.get(Calendar.DATE);
        // Days 11 to 13 end in "th" even though their last digit is 1, 2 or 3. Days 14 to 18 also
        // take this branch and get the same suffix the default case would give.
        if (day > 10 && day < 19) {
            DateFormat dateFormat = new SimpleDateFormat("MMM d'th'", Locale.US);
            return dateFormat.format(calendar.getTime());
        }
        // For example, the 1st, 21st and 31st get "st", the 22nd gets "nd", and the 23rd gets
        // "rd".
        switch (day % 10) {
            case 1:
                DateFormat dateFormat = new SimpleDateFormat("MMM d'st'", Locale.US);
                return dateFormat.format(calendar.getTime());
            case 2:
                dateFormat = new SimpleDateFormat("MMM d'nd'", Locale.US);
                return dateFormat.format(calendar.getTime());
            case 3:
                dateFormat = new SimpleDateFormat("MMM d'rd'", Locale.US);
                return dateFormat.format(calendar.getTime());
            default:
                dateFormat = new SimpleDateFormat("MMM d'th'", Locale.US);
                return dateFormat.format(calendar.getTime());
        }
    }

    public static String getFormattedDate(Calendar calendar) {
        DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        return dateFormat.format(calendar.getTime());
    }

    public static String getFormattedDateWithDayOfTheWeek(Calendar calendar) {
        DateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.US);
        return dateFormat.format(calendar.getTime());
    }

    public static String getFormattedDateWithDayOfTheWeekWithoutYear(Calendar calendar) {
        DateFormat dateFormat = new SimpleDateFormat("EEE, MMMM dd", Locale.US);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * For example, 14:30 gives 14 * 60 + 30 = 870.
     */
    public static int getMinutesOfDay(Calendar calendar) {
        int minutes = 0;
        minutes += calendar.get(Calendar.HOUR_OF_DAY) * 60;
        minutes += calendar.get(Calendar.MINUTE);
        return minutes;
    }
}
