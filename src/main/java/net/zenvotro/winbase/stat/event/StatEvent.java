/*
 * Represents a generic stat event with an end time, object codes, free-form extra text, a location
 * and a user id. New events take their location from the shared preferences file bd_location and
 * the user id from Preferences. Stored events are rebuilt from the stat_* columns, including the
 * event type, which the base cursor constructor does not read. StatEventUploader creates these
 * from query rows and sends them in batches.
 */
package net.zenvotro.winbase.stat.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.prefs.Preferences;

public class StatEvent extends StatBaseEvent {
    private long endTime;

    private String objectDesc;

    private String objectCode;

    private String parentObjectCode;

    private String extra;

    private String latitude;

    private String longitude;

    private String locationDesc;

    private String userId;

    public StatEvent(int eventType) {
        // Delegates with an empty object id, so location and user id are still loaded.
        this("", eventType);
    }

    public StatEvent(Cursor cursor) {
        // Reads columns without a null check, so the cursor must be non-null and positioned on a
        // row; the type comes from the row instead of a fixed code as in crash and error events.
        super(cursor);
        this.setEventType(cursor.getInt(cursor.getColumnIndex("stat_event_type")));
        this.setObjectDesc(cursor.getString(cursor.getColumnIndex("stat_obj_desp")));
        this.setObjectCode(cursor.getString(cursor.getColumnIndex("stat_obj_tc")));
        this.setParentObjectCode(cursor.getString(cursor.getColumnIndex("stat_obj_ptc")));
        this.setObjectDesc(cursor.getString(cursor.getColumnIndex("stat_obj_desp")));
        this.setEndTime(cursor.getLong(cursor.getColumnIndex("stat_event_end_time")));
        this.setExtra(cursor.getString(cursor.getColumnIndex("stat_obj_extra")));
        // Latitude and longitude stay strings, as stored, unlike the float fields of ErrorEvent.
        this.setLatitude(cursor.getString(cursor.getColumnIndex("stat_event_loc_lat")));
        this.setLongitude(cursor.getString(cursor.getColumnIndex("stat_event_loc_lot")));
        this.setLocationDesc(cursor.getString(cursor.getColumnIndex("stat_event_loc_des")));
        this.setUserId(cursor.getString(cursor.getColumnIndex("stat_event_user_id")));
    }

    public StatEvent(String objectId, int eventType) {
        super(objectId, eventType);
        // Reads from the context held by AppContext, not a caller-supplied one. Each string is
        // null when its key is absent and is copied once here, so later changes to the stored
        // location do not reach this event.
        SharedPreferences sp = AppContext.getContext().getSharedPreferences("bd_location", Context.MODE_PRIVATE);
        latitude = sp.getString("bd_lat", null);
        longitude = sp.getString("bd_lon", null);
        locationDesc = sp.getString("bd_city", null);
        this.userId = Preferences.getString(AppContext.getContext(), "key_user_id");
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setObjectDesc(String objDesc) {
        this.objectDesc = objDesc;
    }

    public void setObjectCode(String objCode) {
        this.objectCode = objCode;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setParentObjectCode(String pCode) {
        this.parentObjectCode = pCode;
    }

    public String getObjectDesc() {
        return objectDesc;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getObjectCode() {
        return objectCode;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getParentObjectCode() {
        return parentObjectCode;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getExtra() {
        return extra;
    }

    public void setLocationDesc(String locationDesc) {
        this.locationDesc = locationDesc;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLocationDesc() {
        return locationDesc;
    }

    public String getUserId() {
        return userId;
    }
}
