/*
 * Handles action type 387 by fetching votes for downloaded content. Each DownloadDatabase row
 * whose res_category is not "resource" gets its own VoteListRequest with argument "1". A
 * successful reply stores the request's votes and total count under that row's res_id and _id. The
 * method returns true whatever happens, so no handler listed after it runs.
 */
package net.zenvotro.winbase.action;

import android.database.Cursor;

import java.util.List;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.winbase.request.VoteListRequest;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorInfo;

public class G387ActionProcess extends ActionProcess {
    private static final String TAG = G387ActionProcess.class.getSimpleName();
    private DownloadDatabase mDbOperator;

    @Override
    public int getType() {
        return 387;
    }

    @Override
    public int getPriority() {
        return NORMAL_PRIORITY;
    }

    // requests the votes of every downloaded non-resource item and stores them
    @Override
    public boolean processAction(int action, ActionModel actionModel, Object response) {
        // Looked up on each call; the listeners below use this field when saving.
        mDbOperator = DownloadDatabase.getInstance(AppContext.getContext().getApplicationContext());

        String selection = "res_category!=?";
        String []selectionArgs  ={"resource"}; 
        String []columnNames ={"_id", "res_id"};
        Cursor cursor = mDbOperator.queryColumns(columnNames, selection, selectionArgs);
        if(cursor != null) {
            if(cursor.getCount() > 0){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Final copies let each listener save against its own row, whenever its reply
                    // comes.
                    final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    final String resId = cursor.getString(cursor.getColumnIndex("res_id"));
                    final VoteListRequest request = new VoteListRequest(AppContext.getContext(), resId, "1");
                    request.setListener(new ProtocolListener() {
                        
                        @Override
                        public void onProtocolResult(int protocolId, ResponseParser response, String rawData) {
                            // A non-zero error is only logged, and nothing is saved for that item.
                            if(response.error == 0) {
                                List<ErrorInfo> votes = request.getVotes();
                                int totalRecord = request.getTotalRecord();
                                
                                mDbOperator.saveVotes(resId, rowId, votes, totalRecord);
                            } else {
                                Logger.verbose(TAG, "nothing votes along with this content:" + resId);
                            }
                        }
                    });
                    
                    request.send(true);
                    
                    cursor.moveToNext();
                }
            }
            // The cursor is closed after every request has been sent; a null cursor means no
            // requests are sent.
            cursor.close();
        }

        return true;
    }

}
