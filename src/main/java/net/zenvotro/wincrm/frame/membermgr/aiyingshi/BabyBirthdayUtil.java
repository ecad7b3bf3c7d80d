/*
 * Parses day-level date strings into Calendar values and checks a year/month/day triple against
 * the current moment: whether it is in the future, more than a year ahead, or at least 6, at least
 * 18 or more than 50 years back. The int-based checks take zero-based Calendar months, which is
 * what parseDate produces. The age checks all go through isWithinYearRange, which shifts now back
 * by a year count and compares against it. Every calendar starts from the same current millis, so
 * a matching date compares equal to the millisecond, and the inclusive flag then decides whether
 * the anniversary day itself counts.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.text.TextUtils;

import java.util.Calendar;

import net.zenvotro.winbase.log.Logger;

/**
 * 日期辅助
 */
public class BabyBirthdayUtil {

	private static final String TAG = BabyBirthdayUtil.class.getSimpleName();

	/**
	 * Keeps only the text before the first space, splits on '/' or else on '-', and reads the
	 * parts as year, month and day, turning a month part of 3 into Calendar month 2. If the input
	 * is empty, has no separator, or throws (a non-numeric part, fewer than three parts), the
	 * exception is only logged and the calendar keeps the current values for any field not yet
	 * set. The time of day always stays at the current time.
	 */
	public static Calendar parseDate(String date) {

		Calendar cal = Calendar.getInstance();

		boolean isEmpty = TextUtils.isEmpty(date);
		try {
			if (!isEmpty) {
				String entire = date.trim();
				if (entire.indexOf(" ") != -1) {
					entire = entire.substring(0, entire.indexOf(" "));
				}
				String[] values = null;
				if (entire.indexOf("/") != -1) {
					values = entire.split("/");
				} else if (entire.indexOf("-") != -1) {
					values = entire.split("-");
				}
				if (values != null) {
					cal.set(Calendar.YEAR, Integer.parseInt(values[0]));
					cal.set(Calendar.MONTH, Integer.parseInt(values[1]) - 1);
					cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(values[2]));
				}
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		}
		return cal;
	}

	/**
	 * The calendar keeps the current time of day, so today's date gives exactly now and returns
	 * false; only later days return true.
	 */
	public static boolean isFutureDate(int year, int month, int day) {

		long now = System.currentTimeMillis();
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(now);
		nowCal.set(Calendar.YEAR, year);
		nowCal.set(Calendar.MONTH, month);
		nowCal.set(Calendar.DAY_OF_MONTH, day);
		return nowCal.getTimeInMillis() > now;
	}

	// true when the date lies before now shifted by targetYear years (or on it, if isEqualEnabled)
	private static boolean isWithinYearRange(int year, int month, int day, int targetYear, boolean isEqualEnabled) {

		boolean result = true;
		long now = System.currentTimeMillis();

		Calendar borderCal = Calendar.getInstance();
		borderCal.setTimeInMillis(now);
		borderCal.add(Calendar.YEAR, targetYear);

		Calendar targetCal = Calendar.getInstance();
		targetCal.setTimeInMillis(now);
		targetCal.set(year, month, day);

		// Inclusive mode accepts the border day itself: with targetYear -18, a birth date exactly
		// 18 years before today passes only in this branch.
		if (isEqualEnabled) {
			if (targetCal.getTimeInMillis() > borderCal.getTimeInMillis()) {
				result = false;
			}
		} else {
			if (targetCal.getTimeInMillis() >= borderCal.getTimeInMillis()) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * True only for days strictly after the same day one year from now; that day itself is still
	 * accepted.
	 */
	public static boolean isBeyondOneYear(int year, int month, int day) {

		long now = System.currentTimeMillis();

		Calendar borderCal = Calendar.getInstance();
		borderCal.setTimeInMillis(now);
		borderCal.add(Calendar.YEAR, 1);

		Calendar targetCal = Calendar.getInstance();
		targetCal.setTimeInMillis(now);
		targetCal.set(year, month, day);

		return targetCal.getTimeInMillis() > borderCal.getTimeInMillis();
	}

	/**
	 * Compares year, then month, then day against today. It returns true only when the parsed date
	 * is strictly later than today; today or any earlier day gives false. Both months are shifted
	 * to 1-based, but only for this comparison.
	 */
	public static boolean isPastDate(String date) {

		boolean result = true;

        Calendar cal = parseDate(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        month = month + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Calendar ncal = Calendar.getInstance();
        int nyear = ncal.get(Calendar.YEAR);
        int nmonth = ncal.get(Calendar.MONTH);
        nmonth = nmonth + 1;
        int nday = ncal.get(Calendar.DAY_OF_MONTH);

        if (year > nyear) {
        } else if (year < nyear) {
        	result = false;
        } else {
        	if (month > nmonth) {
            } else if (month < nmonth) {
            	result = false;
            } else {
            	if (day > nday) {
                } else {
                	result = false;
                }
            }
        }

		return result;
	}

    /**
     * Exclusive bound: true only when the date is strictly before the same day 50 years ago.
     */
    public static boolean isOlderThan50(int year, int month, int day) {

        return isWithinYearRange(year, month, day, -50, false);
    }

    /**
     * Inclusive bound: the 18th anniversary day counts, and so does the 6th in isAtLeast6 below.
     */
    public static boolean isAtLeast18(int year, int month, int day) {

        return isWithinYearRange(year, month, day, -18, true);
    }

    public static boolean isAtLeast6(int year, int month, int day) {

        return isWithinYearRange(year, month, day, -6, true);
    }
}
