/*
 * Holds the column names shared by the schema in StatDbHelper and the queries in StatDbOperator.
 * It also holds one projection per table, which fixes which columns a query returns and in what
 * order. The columns _id, stat_event_start_time and stat_obj_string_id occur in all three tables.
 * The start time is the only key the delete methods match on.
 */
package net.zenvotro.winbase.stat.db;

import android.provider.BaseColumns;

public interface StatTableColumns extends BaseColumns {
    /**
     * Same value as BaseColumns._ID; each table declares it as its AUTOINCREMENT primary key.
     */
    static final String _ID = "_id";

    //================= statistical data table columns =====================//
    static final String STAT_EVENT_START_TIME = "stat_event_start_time";
    static final String STAT_EVENT_TYPE = "stat_event_type";
    static final String STAT_EVENT_END_TIME = "stat_event_end_time";
    static final String STAT_EVENT_USER_ID = "stat_event_user_id";
    static final String STAT_OBJ_STRING_ID = "stat_obj_string_id";
    static final String STAT_OBJ_DESP = "stat_obj_desp";
    static final String STAT_OBJ_TC = "stat_obj_tc";
    static final String STAT_OBJ_PTC = "stat_obj_ptc";
    static final String STAT_OBJ_EXTRA = "stat_obj_extra";
    static final String STAT_LOCATION_LATITUDE = "stat_event_loc_lat";
    static final String STAT_LOCATION_LONGITUDE = "stat_event_loc_lot";
    static final String STAT_LOCATION_DESC = "stat_event_loc_des";

    //=================== error log table columns ========================//
    static final String ERR_EVENT_TYPE = "err_event_type";
    static final String ERR_OS_VERSION = "err_os_ver";
    static final String ERR_APP_VERSION = "err_app_ver";
    static final String ERR_CLON = "err_clon";
    static final String ERR_CLAT = "err_clat";
    static final String ERR_CELLID = "err_cell_id";
    static final String ERR_GPS_ENABLED = "err_gps_enabled";
    static final String ERR_USER_ACCOUNT = "err_user_account";
    static final String ERR_USER_PASSWORD = "err_user_pwd";
    static final String ERR_NETWORK_TYPE = "err_network_type";
    static final String ERR_INTERNET_CONNECTED = "err_inet_connected";
    static final String ERR_WIFI_ENABLED = "err_wifi_enabled";
    static final String ERR_SYS_FREE_MEMORY = "err_sys_free_mem";
    static final String ERR_SYS_FREE_STORAGE = "err_sys_free_sps";
    static final String ERR_SD_ENABLED = "err_sd_enabled";
    static final String ERR_SD_FREE_STORAGE = "err_sd_free_sps";
    static final String ERR_SD_TOTAL_STORAGE = "err_sd_total_sps";
    static final String ERR_DETAIL_INFO = "err_detail_info";
    static final String ERR_LOG_FILE_PATH = "err_log_path";

    //=================== crash log table columns  ========================//
    static final String CRASH_EVENT_TYPE = "crash_event_type";
    static final String CRASH_OS_VERSION = "crash_os_ver";
    static final String CRASH_APP_VERSION = "crash_app_ver";
    static final String CRASH_LOG_FILE_PATH = "crash_log_path";
    static final String CRASH_USER_ID = "crash_user_id";
    static final String CRASH_USER_NAME = "crash_user_name";
    static final String CRASH_PROJECT = "crash_project";

    /**
     * Covers all 13 stat_info_table columns in table order. Cursor column indexes follow this
     * array, so any code that reads columns by position must change along with it.
     */
    String[] statProjection = new String[] {_ID, STAT_OBJ_STRING_ID, STAT_OBJ_TC, STAT_OBJ_PTC, STAT_OBJ_DESP, STAT_EVENT_TYPE, STAT_EVENT_START_TIME, STAT_EVENT_END_TIME, STAT_OBJ_EXTRA, STAT_LOCATION_LATITUDE, STAT_LOCATION_LONGITUDE, STAT_LOCATION_DESC, STAT_EVENT_USER_ID};
    /**
     * Lists err_log_path before err_detail_info, the reverse of the table definition. In an error
     * cursor the detail text is therefore the last of 22 columns, at index 21.
     */
    String[] errProjection = new String[] {_ID, STAT_OBJ_STRING_ID, ERR_EVENT_TYPE, STAT_EVENT_START_TIME, ERR_OS_VERSION, ERR_APP_VERSION, ERR_CLON, ERR_CLAT, ERR_GPS_ENABLED, ERR_CELLID, ERR_USER_ACCOUNT, ERR_USER_PASSWORD, ERR_NETWORK_TYPE, ERR_INTERNET_CONNECTED, ERR_WIFI_ENABLED, ERR_SYS_FREE_MEMORY, ERR_SYS_FREE_STORAGE, ERR_SD_ENABLED, ERR_SD_FREE_STORAGE, ERR_SD_TOTAL_STORAGE, ERR_LOG_FILE_PATH, ERR_DETAIL_INFO};
    /**
     * Lists all ten crash_info_table columns, with the log path at index 6, ahead of the user and
     * project columns.
     */
    String[] crashProjection = new String[] {_ID, STAT_OBJ_STRING_ID, CRASH_EVENT_TYPE, STAT_EVENT_START_TIME, CRASH_OS_VERSION, CRASH_APP_VERSION, CRASH_LOG_FILE_PATH, CRASH_USER_ID, CRASH_USER_NAME, CRASH_PROJECT};
}
