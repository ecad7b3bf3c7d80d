/*
 * Holds one reminder. The JSON constructor fills only date and memo; status, tag, the millis
 * values and the repeat settings start at 0 or null and are set through setters. Activity3 builds
 * one per alert element and passes its v1Fmt flag along.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class Reminder {

    private String date;
    private String memo;
    private int status;
    private String tag;
    private long startMillis;
    private long endMillis;
    private int repeatCount;
    private int repeatInterval;

    public Reminder() {
    }


    /**
     * Malformed JSON is logged, and any field not yet read stays unset.
     */
    public Reminder(String jsonStr, boolean v1Fmt) {
        try {
            JSONObject jo = new JSONObject(jsonStr);
            if (jo.has("date")) {
                date = jo.getString("date");
                // The length of the pattern text, 10, is the cut point. A 16-character value keeps
                // its first 10 characters, and a value of 10 or fewer is left as is. Without v1Fmt
                // the date is stored untouched.
                if (v1Fmt) {
                    // If the reminder time is Y-m-d H:M, we convert it to Y-m-d
                    if (date.length() > "yyyy-MM-dd".length()) {
                        date = date.substring(0, "yyyy-MM-dd".length());
                    }
                }
            }
            if (jo.has("memo")) {
                memo = jo.getString("memo");
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(e.getMessage());
        }

    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public String getTag() {
        return tag;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMemo() {
        return memo;
    }

    public String getDate() {
        return date;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public int getStatus() {
        return status;
    }

}
