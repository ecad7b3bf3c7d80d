/*
 * Keeps per-resource status and alert tags in the download database, reached through one shared
 * instance. Each setter reads the row by res_id, writes only when the stored value differs, and
 * closes its cursor. getPendingCount works out how many rows still lack a status tag. Changing an
 * alert tag also sends an app-wide broadcast.
 */
package net.zenvotro.winbase.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import net.zenvotro.winbase.AppContext;

public class DownloadStatusManager {
    private static DownloadStatusManager instance;
    private Context context;
    private DownloadDatabase dbHelper;

    /**
     * The argument is not stored; the application context from AppContext is kept instead, so the
     * singleton never holds a caller's context.
     */
    private DownloadStatusManager(Context context) {
        this.context = AppContext.getContext();
        this.dbHelper = DownloadDatabase.getInstance(this.context);
    }

    /**
     * The synchronized method and the inner block both lock the class object, so the instance is
     * created once even under concurrent calls. Context arguments on later calls have no effect.
     */
    public static synchronized DownloadStatusManager getInstance(Context context) {
        DownloadStatusManager downloadStatusManager;
        synchronized (DownloadStatusManager.class) {
            if (instance == null) {
                instance = new DownloadStatusManager(context);
            }
            downloadStatusManager = instance;
        }
        return downloadStatusManager;
    }

    /**
     * The intent carries only the tags extra, under the news filter action.
     */
    private void sendStatusBroadcast(String resId, String tags) {
        Intent intent = new Intent();
        intent.setAction(DownloadActions.getNewsFilterAction());
        intent.putExtra("tags", tags);
        this.context.sendBroadcast(intent);
    }

    /**
     * Total row count minus the rows with a non-empty status tag. Under SQL rules a NULL tag fails
     * the <>'' test, so rows with a NULL or empty tag both count as pending; for example, 10 rows
     * with 4 tagged gives 6. A null cursor counts as 0 tagged.
     */
    public int getPendingCount() {
        int result = 0;
        String[] columns = new String[]{"res_status_tag"};
        Cursor cursor = this.dbHelper.queryColumns(columns, "res_status_tag<>''", null);
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return this.dbHelper.countItems() - result;
    }

    /**
     * Stores resId followed by alertTag, not the tag alone, and compares against that joined
     * value. An empty or null alertTag, a null cursor or an unknown resId changes nothing.
     */
    public void setAlertTag(String resId, String alertTag) {
        if (!TextUtils.isEmpty(alertTag)) {
            String[] columns = new String[]{"res_alert_tag"};
            String[] whereArgs = new String[]{resId};
            String tags = resId + alertTag;
            Cursor cursor = this.dbHelper.queryColumns(columns, "res_id=?", whereArgs);
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!tags.equals(cursor.getString(cursor.getColumnIndex("res_alert_tag")))) {
                    // The broadcast goes out before the update and only on a real change, so
                    // repeating the same tag sends nothing.
                    sendStatusBroadcast(resId, alertTag);
                    ContentValues cv = new ContentValues();
                    cv.put("res_alert_tag", tags);
                    this.dbHelper.updateItems("res_id=?", whereArgs, cv);
                }
            }
            cursor.close();
        }
    }

    /**
     * Same read-compare-write as setAlertTag, but it stores the tag as given and sends no
     * broadcast; empty tags and unknown ids are ignored.
     */
    public void setStatusTag(String resId, String statusTag) {
        if (!TextUtils.isEmpty(statusTag)) {
            String[] columns = new String[]{"res_status_tag"};
            String[] whereArgs = new String[]{resId};
            Cursor cursor = this.dbHelper.queryColumns(columns, "res_id=?", whereArgs);
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (!statusTag.equals(cursor.getString(cursor.getColumnIndex("res_status_tag")))) {
                    ContentValues cv = new ContentValues();
                    cv.put("res_status_tag", statusTag);
                    this.dbHelper.updateItems("res_id=?", whereArgs, cv);
                }
            }
            cursor.close();
        }
    }
}
