/*
 * Describes the ContentTable table and builds the SQL to create and drop it. fieldMap holds a
 * treecode TEXT column and a content BLOB column.
 */
package net.zenvotro.component.resmgr.store;

import net.zenvotro.winbase.db.BaseDao;
import net.zenvotro.winbase.db.DbHelper;

public class ContentTable extends BaseDao {
    protected static final String TAG = ContentTable.class.getSimpleName();
        
    protected final String contentColumn = "content";
    protected final String treecodeColumn = "treecode";
    
    public ContentTable(DbHelper helper) {
        super(helper);
        this.fieldMap.put(treecodeColumn, "TEXT");
        this.fieldMap.put(contentColumn, "BLOB");
    }

    @Override
    public final String getTableName() {
        // TAG is static, so the table is named ContentTable for ContentDao as well.
        return TAG;
    }
            
    public final String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ").append(TAG).append(" (");
        for (String key : this.fieldMap.keySet()) {
            sb.append(key).append(" ").append(this.fieldMap.get(key)).append(",");
        }
        // Adding nullColumnHack last closes the list after the last field's trailing comma. The
        // result is, for example, CREATE TABLE ContentTable (treecode TEXT,content
        // BLOB,nullColumnHack TEXT), with columns in fieldMap order.
        sb.append("nullColumnHack").append(" ").append("TEXT").append(")");
        return sb.toString();
    }
    
    public final String dropTableSql() {
        return "DROP TABLE IF EXISTS " + TAG + ";";
    }
}
