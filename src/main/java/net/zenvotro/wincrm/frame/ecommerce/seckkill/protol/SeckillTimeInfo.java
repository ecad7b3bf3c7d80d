/*
 * Holds one sale item's fields as strings and derives its timing by comparing the "yyyy-MM-dd
 * HH:mm:ss" start and end strings with BaseResponse.currentServerTime(). isActive, getStatus and
 * getMillisToStart parse both strings on every call. getMillisToEnd and getStartCountdownMillis
 * cache the parsed instant after the first success. Parse errors are logged and replaced by a
 * fallback value that differs per method.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;

public class SeckillTimeInfo {
    /**
     * Static, so one value is shared by every instance.
     */
    public static String houseName;
    private static final String TAG = SeckillTimeInfo.class
            .getSimpleName();

    public String price;
    public String startTime = "";
    public String endTime = "";
    public String perPrice;
    public String area;
    public String imageUrl;
    public String orientation;
    public String quantity;
    public String filmId;
    public String treecode;
    public String apartment;
    public String homeName;
    private SeckillStatus status;
    /**
     * Zero means not parsed yet. A time that truly parses to the epoch would be parsed again each
     * call.
     */
    private long endMillis = 0;

    private long startMillis = 0;

    public enum SeckillStatus {
        IGNORE, NOTICE, WAITING, START, END,
    }

    /**
     * Null or empty text gives 0.00. Non-numeric text makes Double.valueOf throw
     * NumberFormatException, which is not caught.
     */
    public double getPerPrice() {
        if (!TextUtils.isEmpty(perPrice)) {
            return Double.valueOf(perPrice);
        }
        return 0.00;
    }

    public double getArea() {
        if (!TextUtils.isEmpty(area)) {
            return Double.valueOf(area);
        }
        return 0.00;
    }

    /**
     * Inclusive at both ends: true exactly at the start and at the end instant. Any parse failure
     * gives false.
     */
    public boolean isActive() {
        boolean toShow = false;
        try {
            long startT = BaseResponse.parseTime(
                    "yyyy-MM-dd HH:mm:ss", startTime);
            long endT = BaseResponse.parseTime(
                    "yyyy-MM-dd HH:mm:ss", endTime);
            long current = BaseResponse.currentServerTime();
            toShow = current >= startT && current <= endT;
        } catch (Exception e) {
            Logger.debugObjects(TAG, e.getMessage());
        }
        return toShow;
    }

    /**
     * Evaluated in order: at or after the end is END, inside the window is START. Before the
     * start, whole minutes until start choose WAITING (under 20), NOTICE (20 to 719) or IGNORE
     * (720 or more). Example: 30 minutes ahead gives NOTICE, 10 gives WAITING, 13 hours (780)
     * gives IGNORE. Parse failure gives IGNORE.
     */
    public SeckillStatus getStatus() {
        try {
            long startT = BaseResponse.parseTime(
                    "yyyy-MM-dd HH:mm:ss", startTime);
            long endT = BaseResponse.parseTime(
                    "yyyy-MM-dd HH:mm:ss", endTime);
            long current = BaseResponse.currentServerTime();
            if (current >= endT) {
                status = SeckillStatus.END;
            } else {
                if (current >= startT && current < endT) {
                    status = SeckillStatus.START;
                } else {
                    // Integer division truncates: 19 min 59 s ahead counts as 19 and gives
                    // WAITING.
                    long span = (startT - current) / 1000 / 60;
                    if (span < 20) {
                        status = SeckillStatus.WAITING;
                    } else if (span >= 20 && span < 720) {
                        status = SeckillStatus.NOTICE;
                    } else {
                        status = SeckillStatus.IGNORE;
                    }
                }
            }
        } catch (Exception e) {
            status = SeckillStatus.IGNORE;
            Logger.debugObjects(TAG, e.getMessage());
        }
        return status;
    }

    /**
     * Negative once the start has passed. Returns 0 on parse failure, the same value as exactly at
     * the start.
     */
    public long getMillisToStart() {
        long span = 0;
        try {
            long startMillis = BaseResponse.parseTime(
                    "yyyy-MM-dd HH:mm:ss", startTime);
            span = startMillis - BaseResponse.currentServerTime();
        } catch (Exception e) {
            Logger.debugObjects(e.getMessage());
        }
        return span;
    }

    /**
     * The parsed end is cached, so later changes to endTime are not seen. Returns -1 on parse
     * failure, which is also a normal result 1 ms after the end.
     */
    public long getMillisToEnd() {
        if (endMillis == 0) {
            try {
                endMillis = BaseResponse.parseTime(
                        "yyyy-MM-dd HH:mm:ss", endTime);
            } catch (Exception e) {
                Logger.debugObjects(TAG, e.getMessage());
                return -1;
            }
        }
        return endMillis - BaseResponse.currentServerTime();
    }

    /**
     * Same caching and -1 failure result as getMillisToEnd, but for startTime.
     */
    public long getStartCountdownMillis() {
        if (startMillis == 0) {
            try {
                startMillis = BaseResponse.parseTime(
                        "yyyy-MM-dd HH:mm:ss", startTime);
            } catch (Exception e) {
                Logger.debugObjects(TAG, e.getMessage());
                return -1;
            }
        }
        return startMillis - BaseResponse.currentServerTime();
    }
}
