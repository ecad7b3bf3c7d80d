/*
 * Models one crash record for upload. The first constructor builds a fresh event from a log path
 * and a time, then fills device details from the running app. The cursor constructor rebuilds a
 * stored event from the crash_* columns. Type code 4 marks crash events on both paths, and
 * CrashEventUploader later reads getLogPath to delete the log file after a successful send.
 */
package net.zenvotro.winbase.stat.event;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import net.zenvotro.winbase.AppContext;

public class CrashEvent extends StatBaseEvent {

    private String osVersion = "";

    private String appVersion = "";

    private String logPath = "";

    private String project;

    private String userId;

    private String userName;

    public CrashEvent(Context context, String path, long time) {
        // Object id is empty and type is 4; userId and userName are never set on this path and
        // stay null.
        super("", 4);
        this.logPath = path;
        this.setStartTime(time);
        fillDeviceInfo(context);
    }

    public CrashEvent(Cursor cursor) {
        super(cursor);
        // With a null cursor only defaults hold: event type 0, start time 0, object id null, the
        // version and path strings "", and project and user fields null.
        if (cursor == null) {
            return;
        }
        else {
            this.setEventType(4);

            this.osVersion = cursor.getString(cursor.getColumnIndex("crash_os_ver"));
            this.appVersion = cursor.getString(cursor.getColumnIndex("crash_app_ver"));

            this.logPath = cursor.getString(cursor.getColumnIndex("crash_log_path"));
            this.project = cursor.getString(cursor.getColumnIndex("crash_project"));
            this.userId = cursor.getString(cursor.getColumnIndex("crash_user_id"));
            this.userName = cursor.getString(cursor.getColumnIndex("crash_user_name"));
        }

    }

    /**
     * appVersion becomes null when the package lookup in readAppVersion throws, so readers of
     * getAppVersion must allow null.
     */
    public void fillDeviceInfo(Context context) {
        this.osVersion = Build.VERSION.RELEASE;

        this.appVersion = this.readAppVersion(context);

        this.project = AppContext.getAppId();
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getLogPath() {
        return this.logPath;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getProject() {
        return this.project;
    }
}
