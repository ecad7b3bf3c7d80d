/*
 * Stores scan flags in a key-value table named after the current user's id, keeping each user's
 * records apart. saveRecord writes the flag under the content id, and the current time under that
 * id plus a "_recordeTime" suffix.
 */
package net.zenvotro.component.common;

import android.content.Context;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.storage.KeyValueDatabase;
import net.zenvotro.winbase.storage.KeyValueTable;
import net.zenvotro.winbase.util.TimeUtils;

public class ScanRecordStore {
    
    private KeyValueTable DB;

    public ScanRecordStore(Context context) {
        DB = new KeyValueDatabase(context, "scaner.db")
                .getTable("db_" +
                        UserManager.getInstance(context).getCurrentUser().getUserId());
        
    }

    public void saveRecord(String contentId, String flag) {
        DB.put(contentId, flag);
        DB.put(contentId + "_recordeTime", TimeUtils.getCurrentTime());
    }
}
