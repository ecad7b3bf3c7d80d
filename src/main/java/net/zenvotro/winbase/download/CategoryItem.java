/*
 * Holds one download category's filter, chunk buffer and schedule, and decides from that schedule
 * whether work may go ahead now. applySchedule copies another schedule into the owned one.
 * canRunNow then reads it, checking an optional start time, an hour window and the network type in
 * that order. When a time check defers the work, it registers alarms through AlarmScheduler.
 * Subclasses supply run().
 */
package net.zenvotro.winbase.download;

import java.util.Calendar;
import java.util.Date;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.util.NetworkUtils;

public abstract class CategoryItem implements Runnable {
    protected DownloadFilter filter;
    protected ChunkBuffer queue;
    /**
     * Owned instance: applySchedule writes into it field by field instead of replacing it, so this
     * reference stays the same for the object's life.
     */
    protected DownloadState schedule = new DownloadState();
    protected String tag;

    CategoryItem(DownloadFilter filter, String tag, int maxConnection) {
        this.queue = new ChunkBuffer(maxConnection);
        this.filter = filter;
        this.tag = tag;
    }

    /**
     * Returns whether the current hour lies inside the window, with both ends inclusive. A start
     * outside 0–23 or an end outside 0–24 turns the check off and yields true.
     */
    private boolean isAllowedHour(int startHour, int endHour) {
        boolean result = true;
        if (startHour < 0 || startHour > 23) {
            return result;
        }
        if (endHour < 0 || endHour > 24) {
            return result;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Same-day window: with 9 to 17, hour 18 gives false and hour 17 gives true.
        if (startHour <= endHour) {
            if (startHour > currentHour || currentHour > endHour) {
                result = false;
            }
        } else if (startHour > currentHour && currentHour > endHour) {
            result = false;
        }
        return result;
    }

    /**
     * Returns the next start and end instants of the hour window in epoch milliseconds. At 18:00
     * with 9 to 17, today 09:00 has passed, so the shift is one day and the window is tomorrow
     * 09:00 to 17:00. At 14:00 with 22 to 6, the start is today 22:00 and the end gets one extra
     * day, tomorrow 06:00.
     */
    private long[] getWindowMillis(int startHour, int endHour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long s = calendar.getTimeInMillis();
        // a start hour already passed today moves the window to the next day
        long shift = s <= System.currentTimeMillis() ? 86400000 : 0;
        s += shift;
        // Minute, second and millisecond are already zero, so only the hour changes; the date is
        // still today until the shifts are added.
        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        // an end hour not after the start hour falls on the next day
        long e = shift + (endHour <= startHour ? 86400000 : 0) + calendar.getTimeInMillis();
        return new long[]{s, e};
    }

    /**
     * Copies each field of the given schedule into the owned one; the argument is only read.
     */
    public void applySchedule(DownloadState schedule) {
        this.schedule.setScheduled(schedule.isScheduled());
        this.schedule.setScheduleMode(schedule.getScheduleMode());
        this.schedule.setState(schedule.getState());
        this.schedule.setBlockCount(schedule.getBlockCount());
        this.schedule.setLength(schedule.getLength());
        this.schedule.setOffset(schedule.getOffset());
        this.schedule.setNetworkType(schedule.getNetworkType());
        this.schedule.setStartTime(schedule.getStartTime());
        this.schedule.setRange(schedule.getRange()[0], schedule.getRange()[1]);
    }

    /**
     * Returns false when the schedule is off or the mode is not 1. In mode 1, a future start time
     * or a closed hour window each set alarms and return true without looking at the network.
     * Otherwise the network type decides: 1 needs a mobile network to be available, 2 needs a
     * non-fast mobile network, and any other value gives false.
     */
    public boolean canRunNow() {
        boolean result = false;
        if (!this.schedule.isScheduled()) {
            return result;
        }
        switch (this.schedule.getScheduleMode()) {
            case 1:
                long startTime = this.schedule.getStartTime();
                // A start time of 0 means none is set; a start time already past falls through to
                // the window check.
                if (0 != startTime && System.currentTimeMillis() < startTime) {
                    AlarmScheduler.scheduleAlarm(AppContext.getContext(), DownloadActions.getTimeDownloadAction(), startTime, this.tag, true, false);
                    result = true;
                    break;
                }
                int[] range = this.schedule.getRange();
                // -1 at either end means there is no window. Two alarms are set, one at the
                // window's opening and one at its close, and they differ only in time and the
                // fifth argument.
                if (-1 != range[0] && -1 != range[1] && !isAllowedHour(range[0], range[1])) {
                    long[] window = getWindowMillis(range[0], range[1]);
                    AlarmScheduler.scheduleAlarm(AppContext.getContext(), DownloadActions.getTimeDownloadAction(), window[0], this.tag, true, true);
                    AlarmScheduler.scheduleAlarm(AppContext.getContext(), DownloadActions.getTimeDownloadAction(), window[1], this.tag, false, true);
                    result = true;
                    break;
                }
                switch (this.schedule.getNetworkType()) {
                    case 1:
                        if (NetworkUtils.isMobileAvailable(AppContext.getContext())) {
                            result = true;
                        }
                        break;
                    case 2:
                        if (NetworkUtils.isNonFastMobileNetwork(AppContext.getContext())) {
                            result = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return result;
    }
}
