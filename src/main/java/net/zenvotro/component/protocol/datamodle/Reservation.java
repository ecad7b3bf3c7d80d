/*
 * Represents one reservation slot read from a JSON object string, plus a selected flag that never
 * comes from JSON. It is Serializable, and its identity is the scheduleId. isActive derives the
 * active state from the delflag text, which defaults to "0", so a slot without that key counts as
 * active.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

/**
 * Class: 预约
 *
 */

public class Reservation implements Serializable {

    private static final String TAG = Reservation.class.getSimpleName();

    private String scheduleId;
    private String date;
    private String time;
    private String counterId;
    private String reserveId;
    private String counterName;
    private boolean selected = false;
    private String delFlag = "0";

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Every key is checked with isNull, so an absent or JSON-null key leaves the field as it was;
     * delFlag, for example, stays "0".
     */
    public Reservation(String jsonStr) {
        JSONObject jo;

        try {
            jo = new JSONObject(jsonStr);

            if (!jo.isNull("scheduleID")) {
                setScheduleId(jo.getString("scheduleID"));
            }
            if (!jo.isNull("date")) {
                setDate(jo.getString("date"));
            }
            if (!jo.isNull("time")) {
                setTime(jo.getString("time"));
            }
            if (!jo.isNull("counterID")) {
                setCounterId(jo.getString("counterID"));
            }
            if (!jo.isNull("counterName")) {
                setCounterName(jo.getString("counterName"));
            }
            if (!jo.isNull("reserveID")) {
                setReserveId(jo.getString("reserveID"));
            }
            if (!jo.isNull("delflag")) {
                setDelFlag(jo.getString("delflag"));
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public Reservation() {

    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCounterId() {
        return counterId;
    }

    public void setCounterId(String counterId) {
        this.counterId = counterId;
    }

    public String getReserveId() {
        return reserveId;
    }

    public void setReserveId(String reserveId) {
        this.reserveId = reserveId;
    }

    public String getCounterName() {
        return counterName;
    }

    public void setCounterName(String counterName) {
        this.counterName = counterName;
    }

    public void setDelFlag(String delFlag) {
        this.delFlag = delFlag;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only a delFlag that parses to 1 is inactive: "1" gives false, and "0" or "2" give true. A
     * null or non-numeric value is logged and treated as active.
     */
    public boolean isActive() {
        try {
            int deleteFlag = Integer.parseInt(delFlag);
            return !(deleteFlag == 1);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return true;
    }

    @Override
    public boolean equals(Object reservation) {
        try {
            if (!this.getScheduleId().equalsIgnoreCase(((Reservation) reservation).getScheduleId())) {
                return false;
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return scheduleId == null ? 23 : scheduleId.hashCode();
    }
}
