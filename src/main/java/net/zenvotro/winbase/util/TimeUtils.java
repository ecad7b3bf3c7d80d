package net.zenvotro.winbase.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time text in the formats the server and the screens use: dates as "yyyy-MM-dd", times
 * as "yyyy-MM-dd HH:mm:ss". Parse failures give 0 (millis) or null (Date).
 */
public class TimeUtils {

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static String formatTime(long millis) {
        return formatTime(millis, TIME_PATTERN);
    }

    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Millis of "yyyy-MM-dd HH:mm:ss" text, or of "yyyy-MM-dd" text (its midnight).
     */
    public static long parseTime(String text) {
        Date date = parseDate(text, TIME_PATTERN);
        if (date == null) {
            date = parseDate(text, DATE_PATTERN);
        }
        return date == null ? 0 : date.getTime();
    }

    public static String formatDate(long millis) {
        return formatTime(millis, DATE_PATTERN);
    }

    public static String formatDate(Date date) {
        return formatDate(date, null);
    }

    /**
     * A null pattern means "yyyy-MM-dd".
     */
    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern == null ? DATE_PATTERN : pattern, Locale.getDefault()).format(date);
    }

    /**
     * month is 0-based as Calendar and the date picker count it, e.g. (2015, 2, 7) gives
     * "2015-03-07".
     */
    public static String formatDate(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    public static Date parseDate(String text) {
        return parseDate(text, DATE_PATTERN);
    }

    public static Date parseDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static long parseDateMillis(String text) {
        return toMillis(parseDate(text));
    }

    public static long toMillis(Date date) {
        return date == null ? 0 : date.getTime();
    }

    public static String getCurrentDate() {
        return formatDate(System.currentTimeMillis());
    }

    public static String getCurrentTime() {
        return formatTime(System.currentTimeMillis());
    }

    public static String formatNow(String pattern) {
        return formatTime(System.currentTimeMillis(), pattern);
    }

    public static Date now() {
        return new Date();
    }

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    public static long startOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static Calendar copyCalendar(Calendar calendar) {
        return (Calendar) calendar.clone();
    }

    /**
     * Compares the days of two dates, ignoring the time of day: negative, 0 or positive.
     */
    public static int compareDates(Date d1, Date d2) {
        long day1 = startOfDay(d1.getTime());
        long day2 = startOfDay(d2.getTime());
        return day1 < day2 ? -1 : (day1 == day2 ? 0 : 1);
    }

    /**
     * Whole days from the day of begin to the day of end (negative when end is earlier).
     */
    public static int daysBetween(Date begin, Date end) {
        return (int) Math.round((startOfDay(end.getTime()) - startOfDay(begin.getTime())) / (double) DAY_MILLIS);
    }

    /**
     * The current month, 1 to 12.
     */
    public static int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * True when the day (month 1 to 12) is after today.
     */
    public static boolean isFutureDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() > startOfDay(System.currentTimeMillis()) + DAY_MILLIS - 1;
    }

    /**
     * e.g. 3725000 gives "01:02:05", 125000 gives "02:05".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
