/*
 * Opens the SQLite file winscan.db and its ScanTable at the version the caller passes. A fresh
 * install gets the full column set in onCreate. An older file is brought forward in onUpgrade by
 * adding the columns it lacks, one step per version.
 */
package net.zenvotro.component.common.scan;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.zenvotro.winbase.log.Logger;

public class ScanDbHelper extends SQLiteOpenHelper 
{
    private static final String TAG = ScanDbHelper.class.getSimpleName();
    /**
     * versioncode is the schema version; ScanRecordDao passes 3, which matches the columns that
     * onCreate builds.
     */
    public ScanDbHelper(Context context ,int versioncode)
    {
        super(context, "winscan.db", null, versioncode);
    }

    private void addUsrIdColumn(SQLiteDatabase db) 
    {
        String sqlAddColumn = "ALTER TABLE ScanTable ADD usr_id TEXT;";
        db.execSQL(sqlAddColumn);
    }

    private void addBusinessLicenseColumn(SQLiteDatabase db) 
    {
        String sqlAddColumn = "ALTER TABLE ScanTable ADD businessLicense TEXT;";
        db.execSQL(sqlAddColumn);
    }

    String joinStrings(String... strings){
        // The builder starts with room for eight characters per piece, so the 22 pieces of the
        // create statement give 176, and it grows past that as needed.
        StringBuilder builder = new StringBuilder(strings.length <<3); 
        for(String piece:strings){
            builder.append(piece);
        }
        return builder.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        String createTableSql = joinStrings(
                "CREATE TABLE ",
                "ScanTable" ," (",
                "_id"," INTEGER PRIMARY KEY AUTOINCREMENT, ",
                "usr_id"," TEXT, ",
                "acvt_id"," TEXT, ",
                "sku"," TEXT, ",
                "code"," TEXT UNIQUE, ",
                "time"," TEXT, ",
                "rawtime"," TEXT, ",
                "businessLicense"," TEXT, ",
                "status"," TEXT ",
                ");"
                );
        db.execSQL(createTableSql);
    }

    /**
     * Overriding this keeps SQLiteOpenHelper from throwing when the stored version is higher; a
     * downgrade only logs and leaves the table as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
        Logger.debugObjects(TAG,
            "downgrade database from version " + oldVersion + " to " + newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int fromversion, int toversion) 
    {
        Logger.debugObjects(TAG,
            "onUpgrade: " + fromversion+ " >> " +toversion);

        // A version-1 file lacks usr_id. Setting fromversion to 2 makes it fall through to the
        // next step, so 1 to 3 adds both columns and 2 to 3 adds only businessLicense.
        if (1 == fromversion) {
            addUsrIdColumn(db);
            fromversion = 2;
        }

        if (fromversion == 2) {
            addBusinessLicenseColumn(db);
        }
    }
}
