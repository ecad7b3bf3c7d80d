/*
 * Describes the TreecodeTable table, whose only field is a treecode TEXT column, and builds the
 * SQL to create and drop it.
 */
package net.zenvotro.component.resmgr.store;

import net.zenvotro.winbase.db.BaseDao;
import net.zenvotro.winbase.db.DbHelper;

public class TreecodeTable extends BaseDao {
    protected static final String TAG = TreecodeTable.class.getSimpleName();
        
    protected final String treecodeColumn = "treecode";
    
    public TreecodeTable(DbHelper helper) {
        super(helper);
        this.fieldMap.put(treecodeColumn, "TEXT");
    }

    @Override
    public final String getTableName() {
        return TAG;
    }
            
    public final String createTableSql() {
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ").append(TAG).append(" (");
        for (String key : this.fieldMap.keySet()) {
            sb.append(key).append(" ").append(this.fieldMap.get(key)).append(",");
        }
        // With one field the result is CREATE TABLE TreecodeTable (treecode TEXT,nullColumnHack
        // TEXT). The last column closes the list after the trailing comma.
        sb.append("nullColumnHack").append(" ").append("TEXT").append(")");
        return sb.toString();
    }
    
    public final String dropTableSql() {
        return "DROP TABLE IF EXISTS " + TAG + ";";
    }
}
