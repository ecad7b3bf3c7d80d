/*
 * Holds one stored error record rebuilt from a database row, carrying device state (location,
 * network, memory, storage) alongside a log path and detail text. The constructor first writes
 * neutral defaults and then, only when a cursor is present, overwrites them from the err_* columns
 * and stamps type code 3. Unlike crash and stat events it has no constructor for new events;
 * ErrorEventUploader creates these from query rows and sends them in batches.
 */
package net.zenvotro.winbase.stat.event;

import android.database.Cursor;

public class ErrorEvent extends StatBaseEvent {
    private String logPath;

    private String osVersion;

    private String appVersion;

    private float longitude;

    private float latitude;

    private int gpsEnabled;

    private int cellId;

    private String userAccount;

    private String userPassword;

    private String networkType;

    private int internetConnected;

    private int wifiEnabled;

    private long freeMemory;

    private long freeSpace;

    private int sdEnabled;

    private long sdTotalSpace;

    private long sdFreeSpace;

    private String detailInfo;

    /**
     * Defaults use -1 for coordinates, memory and space sizes, 0 for flags and the cell id, and ""
     * for text; detailInfo gets no default and stays null.
     */
    public ErrorEvent(Cursor cursor) {
        super(cursor);

        this.logPath = "";
        this.osVersion = "";
        this.appVersion = "";
        this.longitude = -1;
        this.latitude = -1;
        this.gpsEnabled = 0;
        this.cellId = 0;
        this.userAccount = "";
        this.userPassword = "";
        this.networkType = "";
        this.internetConnected = 0;
        this.wifiEnabled = 0;
        this.freeMemory = -1;
        this.freeSpace = -1;
        this.sdEnabled = 0;
        this.sdTotalSpace = -1;
        this.sdFreeSpace = -1;

        // A null cursor returns the object with these defaults, and the event type stays 0 from
        // the base class.
        if (cursor == null) {
            return;
        }
        // Type code 3 identifies error events; the base constructor has already read the object id
        // and start time from the same row.
        this.setEventType(3);

        this.osVersion = cursor.getString(cursor.getColumnIndex("err_os_ver"));
        this.appVersion = cursor.getString(cursor.getColumnIndex("err_app_ver"));
        // Coordinates are floats here, while StatEvent keeps them as strings.
        this.longitude = cursor.getFloat(cursor.getColumnIndex("err_clon"));
        this.latitude = cursor.getFloat(cursor.getColumnIndex("err_clat"));
        // GPS, internet, Wi-Fi and SD states are kept as the raw ints stored in the row rather
        // than as booleans.
        this.gpsEnabled = cursor.getInt(cursor.getColumnIndex("err_gps_enabled"));
        this.cellId = cursor.getInt(cursor.getColumnIndex("err_cell_id"));
        this.userAccount = cursor.getString(cursor.getColumnIndex("err_user_account"));
        this.userPassword = cursor.getString(cursor.getColumnIndex("err_user_pwd"));
        this.networkType = cursor.getString(cursor.getColumnIndex("err_network_type"));
        this.internetConnected = cursor.getInt(cursor.getColumnIndex("err_inet_connected"));
        this.wifiEnabled = cursor.getInt(cursor.getColumnIndex("err_wifi_enabled"));
        // Memory and space values are read as longs, in whatever unit the writer of the row used.
        this.freeMemory = cursor.getLong(cursor.getColumnIndex("err_sys_free_mem"));
        this.freeSpace = cursor.getLong(cursor.getColumnIndex("err_sys_free_sps"));
        this.sdEnabled = cursor.getInt(cursor.getColumnIndex("err_sd_enabled"));
        this.sdTotalSpace = cursor.getLong(cursor.getColumnIndex("err_sd_total_sps"));
        this.sdFreeSpace = cursor.getLong(cursor.getColumnIndex("err_sd_free_sps"));
        this.logPath = cursor.getString(cursor.getColumnIndex("err_log_path"));
        this.detailInfo = cursor.getString(cursor.getColumnIndex("err_detail_info"));
    }

    public float getLongitude() {
        return this.longitude;
    }

    public float getLatitude() {
        return this.latitude;
    }

    public int getGpsEnabled() {
        return this.gpsEnabled;
    }

    public int getCellId() {
        return this.cellId;
    }

    public String getUserAccount() {
        return this.userAccount;
    }

    public String getUserPassword() {
        return this.userPassword;
    }

    public String getNetworkType() {
        return this.networkType;
    }

    public int getInternetConnected() {
        return this.internetConnected;
    }

    public int getWifiEnabled() {
        return this.wifiEnabled;
    }

    public long getFreeMemory() {
        return this.freeMemory;
    }

    public long getFreeSpace() {
        return this.freeSpace;
    }

    public int getSdEnabled() {
        return this.sdEnabled;
    }

    public long getSdTotalSpace() {
        return this.sdTotalSpace;
    }

    public long getSdFreeSpace() {
        return this.sdFreeSpace;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getDetailInfo() {
        return this.detailInfo;
    }
}
