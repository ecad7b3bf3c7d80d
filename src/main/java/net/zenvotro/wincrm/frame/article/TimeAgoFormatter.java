/*
 * Turns a past timestamp into a short "how long ago" text made of a count plus a localized suffix
 * string. The string overload parses a "yyyy-MM-dd HH:m:s" value and passes the Date to the Date
 * overload. That overload picks a unit from fixed millisecond ranges and converts the span with
 * the private helpers, which chain from seconds upward using 30-day months and 365-day years.
 */
package net.zenvotro.wincrm.frame.article;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;

/**
 * 根据时间来返回多久前的文字
 */
public class TimeAgoFormatter
{

    public TimeAgoFormatter()
    {

    }

    private static long toSeconds(long date)
    {
        return date / 1000L;
    }

    private static long toMinutes(long date)
    {
        return toSeconds(date) / 60L;
    }

    private static long toHours(long date)
    {
        return toMinutes(date) / 60L;
    }

    private static long toDays(long date)
    {
        return toHours(date) / 24L;
    }

    /**
     * Whole 30-day blocks; for example, 100 days gives 3.
     */
    private static long toMonths(long date)
    {
        return toDays(date) / 30L;
    }

    private static long toYears(long date)
    {
        // Built from days rather than months, so 12 months of 30 days (360 days) still gives 0
        // years.
        return toDays(date) / 365L;
    }

    /**
     * 根据时间来返回多久前的文字表示. 如果time比现在时间还晚,返回时间有问题提示
     */
    @SuppressLint("SimpleDateFormat")
    public static String describeTimeAgo(String time) throws ParseException
    {
        // A new formatter is built on each call, and a string that does not match throws
        // ParseException to the caller.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:m:s");
        Date date = simpleDateFormat.parse(time);
        return describeTimeAgo(date);
    }

    /**
     * 根据时间来返回多久前的文字表示. 如果time比现在时间还晚,返回时间有问题提示
     */
    public static String describeTimeAgo(Date date)
    {
        String string = null;

        Date now = new Date();
        long span = now.getTime() - date.getTime();

        // A negative span means the time is later than now and yields the time_error text.
        if (span < 0L)
        {
            // 时间错误
            string = WinCRMApp.getAppContext().getString(R.string.time_error);
        }
        else if (span < 60000L)
        {
            // 1分钟内
            long spanSeconds = toSeconds(span);

            // Spans under one second truncate to 0 and are shown as 1; for example, 500 ms gives
            // "1" plus the seconds suffix.
            string = String.valueOf(spanSeconds > 0 ? spanSeconds : 1)
                    + WinCRMApp.getAppContext().getString(R.string.one_second_ago);
        }
        else if (span < 2700000L)
        {
            // 45分钟内
            long spanMinutes = toMinutes(span);

            string = String.valueOf(spanMinutes > 0 ? spanMinutes : 1)
                    + WinCRMApp.getAppContext().getString(R.string.one_minute_ago);
        }
        else if (span < 86400000L)
        {
            // 24小时内
            long spanHour = toHours(span);

            string = String.valueOf(spanHour > 0 ? spanHour : 1)
                    + WinCRMApp.getAppContext().getString(R.string.one_hour_ago);
        }
        else if (span < 172800000L)
        {
            // 昨天
            string = WinCRMApp.getAppContext().getString(R.string.yesterday);
        }
        else if (span < 2592000000L)
        {
            // 天前
            long spanDay = toDays(span);

            string = String.valueOf(spanDay > 0 ? spanDay : 1)
                    + WinCRMApp.getAppContext().getString(R.string.one_day_ago);
        }
        else if (span < 29030400000L)
        {
            // 月前
            long spanMonths = toMonths(span);

            string = String.valueOf(spanMonths > 0 ? spanMonths : 1)
                    + WinCRMApp.getAppContext().getString(R.string.one_month_ago);
        }
        else
        { // 年前
            // From 336 to 364 days toYears returns 0, which the clamp below shows as 1 year; for
            // example, 400 days gives 1.
            long spanYears = toYears(span);

            string = String.valueOf(spanYears > 0 ? spanYears : 1)
                    + WinCRMApp.getAppContext().getString(R.string.one_year_ago);
        }
        return string;
    }
}
