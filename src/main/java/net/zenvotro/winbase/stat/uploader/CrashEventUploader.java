/*
 * Uploads stored crash events through a file upload request and removes them once the server
 * accepts them. upload rolls the sample in the config, queries a batch of crash rows, turns them
 * into CrashEvent objects and sends them. onProtocolResult then deletes the rows and, outside
 * debug builds, the log files. It then calls upload again, so batches continue until sampling
 * fails or no rows remain.
 */
package net.zenvotro.winbase.stat.uploader;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.FileUploadRequest;
import net.zenvotro.winbase.stat.db.StatDbOperator;
import net.zenvotro.winbase.stat.event.CrashEvent;
import net.zenvotro.winbase.util.AppConfig;

public class CrashEventUploader extends EventUploader {
    public final static String TAG = CrashEventUploader.class.getSimpleName();

    public CrashEventUploader(Context context, int id, String sampleConfigJson) {
        super(context, id, sampleConfigJson);

        // The base constructor leaves uploader unset, so it must be created here before any upload
        // call.
        this.uploader = new FileUploadRequest(this.context);
    }

    @Override
    public void upload() {
        Cursor c = null;

        Logger.debug(TAG, "try to uploading the stat events");

        // Registered before sampling so the reply to send reaches onProtocolResult; it is cleared
        // only when the query returns zero rows or after a successful reply.
        this.uploader.setListener(this);

        if (this.config.shouldUpload()) {
            // An amount of -1 means the JSON config gave no amount, so the overload without a
            // count is used; an empty config passes 500.
            if (this.config.getAmount() == -1)
                c = StatDbOperator.getInstance(this.context).queryCrashEvents();
            else
                c = StatDbOperator.getInstance(this.context).queryCrashEvents(this.config.getAmount());
            if (c != null) {
                if (c.getCount() > 0) {
                    this.loadEvents(c);
                    this.uploader.send(true);
                }
                else {
                    this.uploader.clearListener();
                }
                // The cursor can be closed here because loadEvents has already copied every column
                // into events.
                c.close();
            }
        }
    }

    /**
     * Appends one CrashEvent per row to the shared events list and hands the whole list to the
     * request, so the list must be empty before a new batch; onProtocolResult clears it after a
     * success.
     */
    public void loadEvents(Cursor cursor) {
        CrashEvent evt = null;

        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            evt = new CrashEvent(cursor);
            this.events.add(evt);
            cursor.moveToNext();
        }

        this.uploader.setStatItems(this.events);
    }

    @Override
    public void onProtocolResult(int id, ResponseParser parser, String errorMsg) {
        // Replies for other protocol types are ignored.
        if (id == this.uploader.getProtocolType()) {
            if (parser.error == 0) {
                Logger.debug(TAG, "upload event success,so delete the event from db");
                StatDbOperator.getInstance(this.context).deleteCrashEvents(this.events);
                // Log files are kept in debug builds; the cast holds because loadEvents adds only
                // CrashEvent objects.
                if (!AppConfig.isDebug()) {
                    for (int i = 0; i < this.events.size(); i++) {
                        String logPath = ((CrashEvent) this.events.get(i)).getLogPath();
                        new File(logPath).delete();
                    }
                }
                this.events.clear();
                this.uploader.clearListener();

                // Calling upload again drains the table batch by batch, and each pass re-rolls the
                // sample, so draining can stop early.
                this.upload();
            }
            else {
                // On failure the rows stay in the database and events keeps its items; nothing is
                // retried from here.
                Logger.error(TAG, "uploader failed for reason: " + errorMsg + " errcode is: "
                    + parser.error);
            }
        }
    }
}
