/*
 * Uploads generic stat events through an event stat request, following the same cycle as the other
 * uploaders. It rolls the sample, queries a batch of stat rows and rebuilds them as StatEvent
 * objects. It then sends them, and on success deletes those rows and tries again for the next
 * batch.
 */
package net.zenvotro.winbase.stat.uploader;

import android.content.Context;
import android.database.Cursor;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.EventStatRequest;
import net.zenvotro.winbase.stat.db.StatDbOperator;
import net.zenvotro.winbase.stat.event.StatEvent;

public class StatEventUploader extends EventUploader {
    public StatEventUploader(Context context, int id, String sampleConfigJson) {
        super(context, id, sampleConfigJson);

        // Created here because the base constructor leaves uploader unset.
        this.uploader = new EventStatRequest(this.context);
    }

    @Override
    public void upload() {
        Cursor c = null;

        Logger.debug("WinStatEventUploader", "try to uploading the stat events");

        this.uploader.setListener(this);

        if (this.config.shouldUpload()) {
            if (this.config.getAmount() == -1)
                c = StatDbOperator.getInstance(this.context).queryStatEvents();
            else
                c = StatDbOperator.getInstance(this.context).queryStatEvents(this.config.getAmount());
            // A null cursor skips both sending and clearing the listener.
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
     * StatEvent's cursor constructor reads the type from each row, so one batch can mix event
     * types.
     */
    public void loadEvents(Cursor cursor) {
        StatEvent evt = null;

        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            evt = new StatEvent(cursor);
            this.events.add(evt);
            cursor.moveToNext();
        }

        this.uploader.setStatItems(this.events);
    }

    @Override
    public void onProtocolResult(int id, ResponseParser parser, String errorMsg) {
        if (id == this.uploader.getProtocolType()) {
            if (parser.error == 0) {
                Logger.debug("WinStatEventUploader", "upload event success,so delete the event from db");
                // Deletes by the events still in the list, so they must not be cleared before this
                // call.
                StatDbOperator.getInstance(this.context).deleteStatEvents(this.events);

                this.events.clear();

                this.uploader.clearListener();

                this.upload();
            }
            else {
                // On failure the rows remain stored and will be returned by a later query.
                Logger.error("WinStatEventUploader", "uploader failed for reason: " + errorMsg + " errcode is: "
                    + parser.error);
            }
        }
    }
}
