/*
 * Alarm action that empties the image and video storage directories, keeping each .nomedia file;
 * failures are only logged.
 */
package net.zenvotro.wincrm.frame.alarm;

import java.io.File;

import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

public class CacheCleanAlarmAction implements AlarmAction {

    private static final String TAG = CacheCleanAlarmAction.class.getSimpleName();

    private void clearDirectory(String path) {
        // list() returns null when the path is missing or is not a readable directory, and then
        // nothing is removed.
        String [] files = new File (path).list();
        if(files != null) {
            for (String file : files) {
                if (!".nomedia".equals(file)) {
                    File f = new File(path, file);
                    // Only direct entries are removed. The result of delete is ignored, so a
                    // non-empty subdirectory stays.
                    f.delete();
                    Logger.debugObjects("remove files: " , f.getAbsoluteFile());
                }
            }
        }
    }

    @Override
    public void execute(long alarmId, long atTime, JSONObject args) {
        try {
            clearDirectory(StoragePaths.imagesDir);
            clearDirectory(StoragePaths.videosDir);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

}
