/*
 * Opens the app's SQLite file and builds its schema: growth_log with two indexes, three calendar
 * tables and an activity table on a fresh install. Older files are brought forward by onUpgrade
 * through a chain of version steps. The step from 1 to 2 adds columns and a vacc_alert table,
 * filling it from ActionDao rows. The step from 2 to 3 copies the vaccination, vaccine and
 * vacc_alert data into calendar_item, calendar_detail and calendar_alert, then drops the old
 * tables. Later steps trim stored alert texts and add acvt_info. The shared helpers joinStrings,
 * createIndex and dropIndex build the SQL text, and index names always take the form table_column.
 */
package net.zenvotro.component.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.zenvotro.winbase.db.ActionDao;
import net.zenvotro.winbase.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**疫苗数据库*/
public class VaccinationDatabaseHelper extends SQLiteOpenHelper {
    
    /**
     * Log tag used by the upgrade, downgrade and migration error paths.
     */
    private static final String TAG = VaccinationDatabaseHelper.class.getSimpleName();
    
    /**
     * Kept only so the 1-to-2 migration can reach ActionDao, which needs a Context.
     */
    private Context context;
    
    /**
     * Opens win_caledar.db at schema version 5 with the default cursor factory. SQLiteOpenHelper
     * calls onCreate for a new file and onUpgrade when the stored version is lower than 5.
     */
    public VaccinationDatabaseHelper(Context context){
        super(context, "win_caledar.db", null, 5);
        this.context = context;
    }

    /**
     * Concatenates the pieces in order into one SQL string. The initial capacity is eight
     * characters per piece (for example 5 pieces give 40); the builder grows when the text is
     * longer.
     */
    String joinStrings(String... strings) {
        StringBuilder builder = new StringBuilder(strings.length << 3);
        for (String s : strings) {
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * Runs only when the database file has no schema yet. The vaccination, vaccine and vacc_alert
     * tables are not made here; they are read only by the upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
         // The FLOAT columns get REAL affinity in SQLite, and record_time and add_time are stored
         // as text.
         db.execSQL(joinStrings("CREATE TABLE IF NOT EXISTS ", "growth_log", "(",
                "_id", " INTEGER PRIMARY KEY NOT NULL, ",
                "record_time", " TEXT NOT NULL, ",
                "add_time", " TEXT NOT NULL, ",
                "content", " TEXT, ",
                "day_of", " INTEGER NOT NULL, ",
                "height", " FLOAT, ",
                "weight", " FLOAT, ",
                "img_url", " TEXT, ",
                "s_id", " TEXT, ",
                "child", " TEXT NOT NULL, ",
                "status", " INTEGER NOT NULL, ",
                "sync_status", " INTEGER NOT NULL ",
                " );").toString());

        // Produces the index growth_log_record_time, following createIndex's table_column naming.
        createIndex(db, "growth_log",
                "record_time");

        createIndex(db, "growth_log", "child");
        
        //日历相关表
        createCalendarItemTable(db);
        // All three calendar tables use IF NOT EXISTS, so the 2-to-3 upgrade can call the same
        // builders safely.
        createCalendarAlertTable(db);
        createCalendarDetailTable(db);
        
        //活动相关表
        createAcvtInfoTable(db);
        
    }
    
    /**
     * Only logs the version change and leaves the schema as it is. Because it is overridden,
     * SQLiteOpenHelper does not throw its default downgrade error.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debugObjects(TAG, "downgrade database from version " + oldVersion +" to " + newVersion );
    }
    
    /**
     * Steps run in sequence within one call, and each step sets upgradeFrom to the next version so
     * the following check also fires. For example, a stored version of 2 runs the calendar
     * migration, then the description trim, then the acvt_info creation.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        // A local copy is advanced so the oldVersion parameter keeps the starting value.
        int upgradeFrom = oldVersion;
        if(upgradeFrom == 1){
            //从1版本升级到2版本的数据库变更
            migrateVaccinationAlerts(db);
            upgradeFrom = 2;
        }
        if(upgradeFrom  == 2){
            //从2版本升级到3版本的数据库变更
           migrateVaccinationToCalendar(db);
           upgradeFrom = 3;
        }
        
        if(upgradeFrom == 3){
            //去掉大的疫苗描述里面的一些多余的东西
            trimAlertDescriptions(db);
        
            upgradeFrom = 4;
        }
        // This final step does not change upgradeFrom, because no later step follows it.
        if(upgradeFrom == 4){
            //完善活动表
            ensureAcvtInfoTable(db);
        }

    }
    
    /**
     * Used by both onCreate and the 4-to-5 step; IF NOT EXISTS makes a second call do nothing. The
     * declared type LONG matches no SQLite affinity keyword, so event_id and remind_id get NUMERIC
     * affinity.
     */
    private void createAcvtInfoTable(SQLiteDatabase db){
       
        db.execSQL(joinStrings("CREATE TABLE IF NOT EXISTS ", "acvt_info", "(",
                                "_id", " INTEGER PRIMARY KEY NOT NULL, ", 
                                "acvt_code", " TEXT, ",
                                "acvt_content", " TEXT, ",
                                "acvt_id", " TEXT, ",
                                "acvt_site", " TEXT, ",
                                "acvt_theme", " TEXT, ",
                                "alert_before", " INTEGER, ",
                                "brand_type", " TEXT, ",
                                "end_time", " TEXT, ",
                                "event_id", " LONG, ",
                                "people_num", " INTEGER, ",
                                "remind_id", " LONG, ",
                                "start_time", " TEXT ",
                                ");").toString());
    }

    /**从1升级到2*/
    private void migrateVaccinationAlerts(SQLiteDatabase db) {
        //疫苗数据增加actionId等字段
        db.execSQL("ALTER TABLE vaccination ADD action_id TEXT;");
        // SQLite accepts ADD without the COLUMN keyword. Existing rows get NULL in each new
        // column.
        db.execSQL("ALTER TABLE vaccination ADD action_type TEXT;");
        db.execSQL("ALTER TABLE vaccination ADD vaccinated INTEGER;");
        db.execSQL("ALTER TABLE vaccination ADD vaccinate_date TEXT;");
        //创建疫苗提示表
        createVaccAlertTable(db);
        //向疫苗提示表中插入数据
        String[] projection = new String[] { "exe", "actionDate",
                "msg", "relpace_txt" };

        // Selects only entries whose actionId is -1 and whose msg contains the fixed phrase; the
        // type is bound through the ? placeholder.
        String selection = "type=? and actionId=-1 and msg like '%\u53c2\u8003\u63a5\u79cd\u65f6\u95f4%'";
        // The type value 507 is passed as a string argument for the placeholder.
        String[] selectionArgs = new String[] { Integer.toString(507) };

        // The source rows come from ActionDao's store through the app Context, not from the db
        // being upgraded, so they are read into memory before the inserts below.
        Cursor pageCursor = ActionDao.getInstance(this.context).queryAction(projection, selection,
                selectionArgs, null, null, null);

        // Each array holds, in order, the name, the exe count as text, the alert date and the
        // message; later code reads these by index 0 to 3.
        List<String[]> vacStrList = new ArrayList<String[]>();
        // A null cursor just skips the loop, which leaves the list empty and inserts nothing.
        while ((pageCursor != null) && pageCursor.moveToNext()) {
            String vacName = pageCursor.getString(pageCursor.getColumnIndex("relpace_txt"));
            String exeTime = String.valueOf((pageCursor.getInt(pageCursor.getColumnIndex("exe"))));
            String alertDate = pageCursor.getString(pageCursor.getColumnIndex("actionDate"));
            String alertDes = pageCursor.getString(pageCursor.getColumnIndex("msg"));
            vacStrList.add(new String[] { vacName, exeTime, alertDate, alertDes });
        }

        if (pageCursor != null) {
            pageCursor.close();
        }
        // Builds a lookup from each vaccination title to its row _id, so alerts can be linked by
        // name.
        Cursor vacCursor = db.query("vaccination", new String[] { "_id",
                "title" }, null, null, null, null, null);
        // If two vaccination rows share a title, the id read last overwrites the earlier one.
        Map<String, Integer> titleId = new HashMap<String, Integer>();
        while ((vacCursor != null) && vacCursor.moveToNext()) {
            String title = vacCursor.getString(vacCursor.getColumnIndex("title"));
            int id = vacCursor.getInt(vacCursor.getColumnIndex("_id"));
            titleId.put(title, id);

        }

        // Reused for every insert without clearing, which is fine here because all five keys are
        // overwritten on each pass.
        ContentValues values = new ContentValues();

        for (String[] vacStr : vacStrList) {
            String title = vacStr[0];
            // An alert whose name matches no vaccination title is dropped, not inserted.
            if (titleId.containsKey(title)) {
                values.put("alert_date", vacStr[2]);
                values.put("alert_des", vacStr[3]);
                // Turns the text produced earlier from getInt back into an integer, so parseInt
                // always receives a decimal number.
                values.put("exe_times", Integer.parseInt(vacStr[1]));
                values.put("vacc_name", title);
                values.put("vacc_id", titleId.get(title));
                db.insert("vacc_alert", null, values);
            }
        }

        // The vaccination cursor stays open through the insert loop and is closed only after it.
        if (null != vacCursor) {
            vacCursor.close();
        }
        vacStrList.clear();
        titleId.clear();

    }

    /**从2升级到3*/
    private void migrateVaccinationToCalendar(SQLiteDatabase db) {
        
        // Declared outside the try so the finally block can close whichever of the three cursors
        // is still open.
        Cursor itemCursor = null;
        //创建新的几个与日历有关的表
        createCalendarItemTable(db);
        createCalendarAlertTable(db);
        createCalendarDetailTable(db);
        
       // Any failure during the three copy loops leaves the code at the catch below. The drops at
       // the end then do not run, and the rows already inserted stay in the new tables.
       try{
           // Reading with a null projection returns every column, including the ones added by the
           // 1-to-2 step that are used below.
           itemCursor = db.query("vaccination", null, null, null, null, null, null);
           
           ContentValues values = new ContentValues();
           while((itemCursor != null) && itemCursor.moveToNext()){
               // Copying the original _id keeps vacc_alert.vacc_id valid as a reference to
               // calendar_item._id once it moves to calendar_id.
               values.put("_id", itemCursor.getInt(itemCursor.getColumnIndex("_id")));
               values.put("action_id", itemCursor.getString(itemCursor.getColumnIndex("action_id")));
               values.put("action_type", itemCursor.getString(itemCursor.getColumnIndex("action_type")));
               values.put("completed_time", itemCursor.getString(itemCursor.getColumnIndex("vaccinate_date")));
               values.put("custom_type", itemCursor.getString(itemCursor.getColumnIndex("vacc_type")));
               values.put("e_date", itemCursor.getString(itemCursor.getColumnIndex("e_date")));
               values.put("_info", itemCursor.getString(itemCursor.getColumnIndex("info")));
               values.put("owner", itemCursor.getString(itemCursor.getColumnIndex("child")));
               values.put("s_date",itemCursor.getString(itemCursor.getColumnIndex("s_date")));
               values.put("s_id", itemCursor.getString(itemCursor.getColumnIndex("vaccine_id")));
               values.put("_status", itemCursor.getString(itemCursor.getColumnIndex("vaccinated")));
               values.put("_title", itemCursor.getString(itemCursor.getColumnIndex("title")));
               // Every migrated row gets the same fixed _type string.
               values.put("_type", "4accine");
               db.insert("calendar_item", null, values);
               // Cleared after each row because the same ContentValues is reused for all three
               // target tables, which have different columns.
               values.clear();
             
           }
           
           if(itemCursor != null){
               itemCursor.close();
               itemCursor = null;
           }
           
           // The cursor is set to null before each new query, so the finally block never closes
           // one twice.
           itemCursor = db.query("vaccine", null, null, null, null, null, null);
           
           while((itemCursor != null) && itemCursor.moveToNext()){
               values.put("_id", itemCursor.getInt(itemCursor.getColumnIndex("_id")));
               values.put("calendar_S_id", itemCursor.getString(itemCursor.getColumnIndex("vaccine_id")));
               values.put("description", itemCursor.getString(itemCursor.getColumnIndex("description")));
               db.insert("calendar_detail", null, values);
               values.clear();
           }
           
           if(itemCursor != null){
               itemCursor.close();
               itemCursor = null;
           }
           
           itemCursor = db.query("vacc_alert", null, null, null, null, null, null);
           
           while((itemCursor != null) && itemCursor.moveToNext()){
               values.put("_id", itemCursor.getInt(itemCursor.getColumnIndex("_id")));
               values.put("alert_date", itemCursor.getString(itemCursor.getColumnIndex("alert_date")));
               values.put("alert_des", itemCursor.getString(itemCursor.getColumnIndex("alert_des")));
               // The old integer vacc_id is stored as text, since every non-key column in
               // calendar_alert is TEXT.
               values.put("calendar_id", itemCursor.getString(itemCursor.getColumnIndex("vacc_id")));
               values.put("event_id", itemCursor.getString(itemCursor.getColumnIndex("event_id")));
               values.put("exe_times", itemCursor.getString(itemCursor.getColumnIndex("exe_times")));
               values.put("remind_id", itemCursor.getString(itemCursor.getColumnIndex("remind_id")));
               values.put("_title", itemCursor.getString(itemCursor.getColumnIndex("vacc_name")));
               db.insert("calendar_alert", null, values);
               values.clear();
           }
           
       }catch(Exception e){
           // An exception is logged and the old tables are kept, so their data is not lost.
           Logger.timeTraceArgs(TAG,e.getMessage());
           return;
       }finally{
           
           // Runs on success and after the early return, closing the last cursor opened.
           if(itemCursor != null){
               itemCursor.close();
              
           }
       }
       
       //数据迁移完成，把老表删掉
       dropTable(db, "vaccination");
       //同时删除旧索引、提醒表和疫苗表
       dropIndex(db,"vaccination","s_date");
       // These names match the table_column scheme of createIndex. Dropping a table in SQLite also
       // drops its indexes, so these calls may find nothing to remove; IF EXISTS keeps that from
       // failing.
       dropIndex(db,"vaccination","e_date");
       dropIndex(db,"vaccination","child");
       dropTable(db,"vacc_alert");
       dropTable(db,"vaccine");
       dropIndex(db,"vaccine","vaccine_id");
       
    }

    //创建疫苗提醒表
    private void createVaccAlertTable(SQLiteDatabase db){
        // Made only by the 1-to-2 step, and dropped again at the end of the 2-to-3 step.
        db.execSQL(joinStrings("CREATE TABLE IF NOT EXISTS ", "vacc_alert", "(",
                "_id", " INTEGER PRIMARY KEY NOT NULL,",
                "alert_date", " TEXT,",
                "alert_des", " TEXT,",
                "exe_times", " INTEGER,",
                "vacc_id", " INTEGER,",
                "vacc_name", " TEXT,",
                "event_id", " LONG,",
                "remind_id", " LONG",
                
                ");").toString());
    }
    
    //创建日历提醒表
    private void createCalendarAlertTable(SQLiteDatabase db){
        // Every column except _id is declared TEXT, so migrated numbers such as exe_times are
        // stored as text.
        db.execSQL(joinStrings("CREATE TABLE IF NOT EXISTS ", "calendar_alert", "(",
                "_id", " INTEGER PRIMARY KEY NOT NULL,",
                "alert_date", " TEXT, ",
                "alert_des", " TEXT, ",
                "calendar_id", " TEXT, ",
                "event_id", " TEXT, ",
                "exe_times", " TEXT, ",
                "remind_id", " TEXT, ",
                "_title", " TEXT ",
                ");").toString());
    }
 
    /**
     * The table name is joined directly into the SQL, so only the fixed names in this class are
     * passed.
     */
    private void dropTable(SQLiteDatabase db,String tableName){
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }
    /**
     * Builds the name with createIndex's rule; for example, ("vaccine", "vaccine_id") drops
     * vaccine_vaccine_id.
     */
    private void dropIndex(SQLiteDatabase db,String tableName, String indexCol){
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("DROP INDEX IF EXISTS ").append(tableName)
        .append("_").append(indexCol).append(";");
        
        db.execSQL(stringBuffer.toString());
    }
    
    
    /**
     * For example, ("growth_log", "child") runs CREATE INDEX IF NOT EXISTS growth_log_child ON
     * growth_log(child);
     */
    private void createIndex(SQLiteDatabase db, String tableName, String indexCol) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("CREATE INDEX IF NOT EXISTS ").append(tableName).append("_")
                .append(indexCol).append(" ON ").append(tableName).append("(").append(indexCol)
                .append(");");

        db.execSQL(stringBuffer.toString());

    }
    
    /**
     * Called from onCreate and from the 2-to-3 migration. The columns match the keys that
     * migration copies from the vaccination table.
     */
    private void createCalendarItemTable(SQLiteDatabase db) {
        db.execSQL(joinStrings("CREATE TABLE IF NOT EXISTS ", "calendar_item",
                        "(", "_id", " INTEGER PRIMARY KEY NOT NULL,",
                        "action_id", " TEXT, ",
                        "action_type", " TEXT, ",
                        "completed_time", " TEXT, ",
                        "custom_type", " TEXT, ",
                        "e_date", " TEXT, ",
                        "_info", " TEXT, ",
                        "owner", " TEXT, ",
                        "s_date", " TEXT, ",
                        "s_id", " TEXT, ",
                        "_status", " TEXT, ",
                        "_title", " TEXT, ",
                        "_type", " TEXT ",
                        ");").toString());
    }
    
    /**
     * calendar_S_id receives each vaccine row's vaccine_id during the 2-to-3 migration.
     */
    private void createCalendarDetailTable(SQLiteDatabase db) {
        db.execSQL(joinStrings("CREATE TABLE IF NOT EXISTS ", "calendar_detail",
                        "(", "_id", " INTEGER PRIMARY KEY NOT NULL,",
                        "calendar_S_id", " TEXT, ",
                        "description", " TEXT ",
                        ");").toString());
    }
    
    //限制提醒描述，只保留第一行
    private void trimAlertDescriptions(SQLiteDatabase db){
        // Kept outside the try so the finally block can close it even when the query or an update
        // fails.
        Cursor vacAlertCursor = null; 
        try{
            // Only the key and the description are read, because only those two are needed to
            // rewrite a row.
            vacAlertCursor = db.query("calendar_alert", new String[]{"_id","alert_des"}, null, null, null, null, null);
            
            ContentValues values = new ContentValues();
            
            while((vacAlertCursor != null) && vacAlertCursor.moveToNext()){
                String des = vacAlertCursor.getString(vacAlertCursor.getColumnIndex("alert_des"));
                
                if(null != des){
                    // Keeps the text before the first newline; for example "A\nB\nC" becomes "A".
                    // Null texts and those without a newline are left as they are.
                    int endPlace = des.indexOf("\n");
                    
                    if(endPlace != -1){
                        
                        // The row id is read only when an update is needed, and it is bound as a
                        // string argument for the _id=? filter.
                        int id = vacAlertCursor.getInt(vacAlertCursor.getColumnIndex("_id"));
                        des = des.substring(0, endPlace);
                        
                        values.clear();
                        values.put("alert_des", des);
                        // The update targets the same table the open cursor is reading, one row at
                        // a time.
                        db.update("calendar_alert", values, "_id=?", new String[]{String.valueOf(id)});
                    }
                }
             
            }
            
        }catch(Exception e){
            // The error is logged and swallowed, so onUpgrade goes on to the 4-to-5 step with any
            // rows already trimmed kept.
            Logger.timeTraceArgs(TAG,e.getMessage());
        }finally{
            if(null != vacAlertCursor){
                vacAlertCursor.close();
            }
        }
        
    }
    
    //保证加上活动表
    private void ensureAcvtInfoTable(SQLiteDatabase db){
        // Because creation uses IF NOT EXISTS, this is safe for files that already have acvt_info
        // and adds it for those that do not.
        createAcvtInfoTable(db);
    }
}
