/*
 * Follows the same cycle as the crash uploader, but for error events sent through a stat upload
 * request. It samples, queries a batch of error rows, wraps each as an ErrorEvent and sends the
 * list. On success it deletes the sent rows and starts the next batch. No files are touched; only
 * database rows are removed.
 */
package net.zenvotro.winbase.stat.uploader;

import android.content.Context;
import android.database.Cursor;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.StatUploadRequest;
import net.zenvotro.winbase.stat.db.StatDbOperator;
import net.zenvotro.winbase.stat.event.ErrorEvent;

public class ErrorEventUploader extends EventUploader {

    public ErrorEventUploader(Context context, int id, String sampleConfigJson) {
        super(context, id, sampleConfigJson);

        // Set here because the base constructor leaves uploader unset.
        this.uploader = new StatUploadRequest(this.context);
    }

    @Override
    public void upload() {
        Cursor c = null;

        Logger.debug("WinStatEventUploaderFor432", "try to uploading the error events");

        this.uploader.setListener(this);

        // When sampling fails nothing is queried and the listener stays registered.
        if (this.config.shouldUpload()) {
            if (this.config.getAmount() == -1)
                c = StatDbOperator.getInstance(this.context).queryErrEvents();
            else
                c = StatDbOperator.getInstance(this.context).queryErrEvents(this.config.getAmount());
            if (c != null) {
                if (c.getCount() > 0) {
                    this.loadEvents(c);
                    this.uploader.send(true);
                }
                else {
                    this.uploader.clearListener();
                }
                c.close();
            }
        }
    }

    /**
     * Each row becomes an ErrorEvent appended to events, and the whole list goes to the request,
     * which is why onProtocolResult clears it before the next batch.
     */
    public void loadEvents(Cursor cursor) {
        ErrorEvent evt = null;

        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            evt = new ErrorEvent(cursor);
            this.events.add(evt);
            cursor.moveToNext();
        }

        this.uploader.setStatItems(this.events);
    }

    @Override
    public void onProtocolResult(int id, ResponseParser parser, String errorMsg) {
        if (id == this.uploader.getProtocolType()) {
            if (parser.error == 0) {
                Logger.debug("WinStatEventUploaderFor432", "upload event success,so delete the event from db");
                // Rows are deleted by the events held in memory, so the list must still hold the
                // sent batch here; clearing it first would delete nothing.
                StatDbOperator.getInstance(this.context).deleteErrEvents(this.events);

                this.events.clear();

                this.uploader.clearListener();

                // upload re-rolls the sample each time, so one successful reply can chain into
                // several more batches.
                this.upload();
            }
            else {
                Logger.error("WinStatEventUploaderFor432", "uploader failed for reason: " + errorMsg + " errcode is: "
                    + parser.error);
            }
        }
    }
}
