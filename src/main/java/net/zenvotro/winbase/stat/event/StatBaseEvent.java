/*
 * Base for all stat events, holding the object id, numeric event type and start time shared by
 * crash, error and generic stat records. One constructor reads the shared columns from a stored
 * row, the other sets id and type for a new event. readAppVersion lets subclasses record the app's
 * version name.
 */
package net.zenvotro.winbase.stat.event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import net.zenvotro.winbase.log.Logger;

public class StatBaseEvent {
    private String objectId;

    private int eventType;

    private long startTime;

    /**
     * Reads no event type, so each subclass sets it after this runs; a null cursor leaves the id
     * null and the start time 0.
     */
    public StatBaseEvent(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        else {
        this.setObjectId(cursor.getString(cursor.getColumnIndex("stat_obj_string_id")));
        this.setStartTime(cursor.getLong(cursor.getColumnIndex("stat_event_start_time")));
        }
    }

    public StatBaseEvent(String objectId, int eventType){
        this.objectId = objectId;
        this.eventType = eventType;
    }

    public String getObjectId() {
        return this.objectId;
    }

    /**
     * Returns the versionName of the calling package, or null when the lookup throws; the
     * exception is only logged.
     */
    protected String readAppVersion(Context context) {
        PackageManager manager;
        PackageInfo info;
        String appVersion = null;
        manager = context.getPackageManager();

        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        }
        catch (Exception e) {
            Logger.error("WinStatBaseEvent", e.toString());
        }
        return appVersion;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public int getEventType() {
        return eventType;
    }

    public long getStartTime() {
        return startTime;
    }
}
