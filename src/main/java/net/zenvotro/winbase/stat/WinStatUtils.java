/*
 * Turns app events into StatEvent or CrashEvent records and inserts them through the
 * StatDbOperator singleton for the application context. Click, download and view events pass the
 * isEnabled gate, which returns true. Duration events are stored with insertCrashEvent with no
 * gate, and uploadFile hands a file to CrashLogger.
 */
package net.zenvotro.winbase.stat;

import android.content.Context;

import java.io.File;

import net.zenvotro.winbase.crashlog.CrashLogger;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.stat.event.CrashEvent;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.stat.db.StatDbOperator;

import org.json.JSONObject;

public class WinStatUtils {

    public static void uploadFile(Context context, File file) {
        CrashLogger cl = CrashLogger.getInstance(context);
        cl.install(file);
        cl.allowExit();
    }
    
    public static void addDownloadEvent(Context context, String name) {
        if (isEnabled()) {
            Logger.debug("WinStatUtils", "add download event to db for file: " + name);
            // Every download event gets the type "FC-DL-5" and kind 5, with its start time set to
            // the moment of insertion and the file name as its description.
            String type = "FC-DL-" + String.valueOf(5);
            StatEvent stat = new StatEvent(type, 5);
            stat.setStartTime(System.currentTimeMillis());
            stat.setObjectDesc(name);
            StatDbOperator.getInstance(context.getApplicationContext()).insertStatEvent(stat);
        }
    }
    
    public static void addDurationEvent(Context context, String description, long payload) {
        CrashEvent event = new CrashEvent(context, description, payload);
        StatDbOperator.getInstance(context.getApplicationContext()).insertCrashEvent(event);
    }

    public static void addEvent(Context context, String event, String description) {
        // Inserts a click event without extra JSON; addEventById also leaves the description
        // unset.
        addClickEvent(context, event, description, null);
    }

    public static void addClickEvent(Context context, String event, String description, JSONObject extra) {
        if (isEnabled()) {
            Logger.debug("WinStatUtils", "add click event to db for event id: " + event + " event description is: " + description);
            // A null description or extra leaves that field unset; the start time is the moment of
            // insertion.
            StatEvent stat = new StatEvent(event, 2);
            if (description != null) {
                stat.setObjectDesc(description);
            }
            if (extra != null) {
                stat.setExtra(extra.toString());
            }
            stat.setStartTime(System.currentTimeMillis());
            StatDbOperator.getInstance(context.getApplicationContext()).insertStatEvent(stat);
        }
    }

    public static void addEventById(Context context, String eventId) {
        addEvent(context, eventId, null);
    }

    public static void addViewEvent(Context context, StatEvent stat) {
        if (isEnabled()) {
            // The caller's event is stored as given; the base activities pass their page StatEvent
            // after stamping its end time.
            Logger.debug("WinStatUtils", "add view event to db for page id: " + stat.getObjectId() + " desp is: " + stat.getObjectDesc());
            StatDbOperator.getInstance(context.getApplicationContext()).insertStatEvent(stat);
        }
    }
    
    public static boolean isEnabled() {
        return true;
    }
}
