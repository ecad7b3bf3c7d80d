/*
 * Keeps a local SQLite copy of question data: the hot list, the user's own list, and per-item
 * question details. HotCache and MineCache only pass a fixed table name to ListCache, which maps
 * each ConfigItem onto a row and back. AnswerCache stores the raw reply JSON under its item id.
 * All of them share one static QaDbHelper, which creates the three tables and rebuilds the two
 * list tables on upgrade.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

import net.zenvotro.component.protocol.datamodle.ConfigItem;
import net.zenvotro.component.protocol.datamodle.ContentBlock;
import net.zenvotro.winbase.db.BaseDbHelper;
import net.zenvotro.winbase.db.DbTask;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.IoUtils;
import net.zenvotro.winbase.util.StringJoiner;
import net.zenvotro.wincrm.WinCRMApp;

/**
 * <p/>
 * 本地持久化
 */
public class QaStore {
    private static final String TAG = QaStore.class.getSimpleName();

    /**
     * Created when the class loads, taking its context from WinCRMApp.getAppContext() at that
     * moment.
     */
    private static QaDbHelper db = new QaDbHelper();

    /**
     * 热门问题，我的问题缓存
     */
    public static class ListCache {

        /**
         * @param tableName 查询表名
         * @return 返回问题列表
         */
        public static ArrayList<ConfigItem> queryList(String tableName) {
            Cursor cursor = null;
            ArrayList<ConfigItem> list = new ArrayList<ConfigItem>(64);
            cursor = db.queryAll(tableName);
            while (cursor.moveToNext()) {
                // Rows map back onto ConfigItem the same way writeItem wrote them. itemid goes
                // into title, title into subtitle and vote into code, and for the mine table
                // status goes into enabledFlag. Callers must read those fields with that mapping.
                String itemId = cursor.getString(cursor.getColumnIndex("itemid"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String vote = cursor.getString(cursor.getColumnIndex("vote"));
                ConfigItem item = new ConfigItem();
                item.title = itemId;
                item.subtitle = title;
                // The status column exists only in qa_mine, so the hot table never fills
                // enabledFlag.
                if (isMineList(tableName)) {
                    String status = cursor.getString(cursor.getColumnIndex("status"));
                    item.enabledFlag = status;
                }
                item.code = vote;
                list.add(item);
            }
            cursor.close();
            return list;
        }

        /**
         * @param items 保存到本地
         */
        public static void saveList(final String tableName, final Collection<ConfigItem> items) {
            // Null or empty input returns at once and leaves the table untouched.
            if (CollectionUtils.isCollectionEmpty(items)) {
                return;
            }
            // The whole write loop is handed to runTask as a single DbTask.
            db.runTask(new DbTask() {
                @Override
                public void execute() {
                    for (ConfigItem item : items) {
                        writeItem(tableName, item);
                    }
                }
            });
        }

        /**
         * 清除缓存
         */
        public static void clearList(String tableName) {
            db.clearTable(tableName);
        }

        /**
         * Rows are keyed by itemid, the primary key. What happens on a duplicate id is up to
         * db.save.
         */
        private static void writeItem(String tableName, ConfigItem item) {
            ContentValues values = new ContentValues(2);
            values.put("itemid", item.title);
            values.put("title", item.subtitle);
            if (isMineList(tableName)) {
                values.put("status", item.enabledFlag);
            }
            values.put("vote", item.code);
            db.save(tableName, values);
        }

        /**
         * Both reading and writing check the table name this way, because only qa_mine has a
         * status column.
         */
        private static boolean isMineList(String tableName) {
            return TextUtils.equals(QaDbHelper.TABLE_NAME_QA_MINE, tableName);
        }
    }

    /**
     * 热门问题缓存
     * *
     */
    public static class HotCache {
        public static ArrayList<ConfigItem> getHot() {
            return ListCache.queryList(QaDbHelper.TABLE_NAME_QA_HOT);
        }


        public static void saveHot(Collection<ConfigItem> items) {
            ListCache.saveList(QaDbHelper.TABLE_NAME_QA_HOT, items);
        }

        public static void clearHot() {
            ListCache.clearList(QaDbHelper.TABLE_NAME_QA_HOT);
        }
    }

    /**
     * 我的问题缓存
     * *
     */
    public static class MineCache {
        public static ArrayList<ConfigItem> getMine() {
            return ListCache.queryList(QaDbHelper.TABLE_NAME_QA_MINE);
        }

        public static void saveMine(Collection<ConfigItem> items) {
            ListCache.saveList(QaDbHelper.TABLE_NAME_QA_MINE, items);
        }

        public static void clearMine() {
            ListCache.clearList(QaDbHelper.TABLE_NAME_QA_MINE);
        }
    }

    /**
     * 问题详情缓存
     * *
     */
    public static class AnswerCache {

        /**
         * Returns a new ContentBlock on every call. read is set true only when a row was found and
         * its JSON parsed, and it is set false on an exception. On a miss, read keeps
         * ContentBlock's default value.
         */
        public static ContentBlock getAnswer(String itemId) {
            ContentBlock answer = new ContentBlock();
            Cursor cursor = null;
            try {
                cursor = db.query(QaDbHelper.TABLE_NAME_QA_ANSWER, "itemid = ?", itemId);
                if (cursor != null && cursor.moveToNext()) {
                    String json = cursor.getString(cursor.getColumnIndex("json"));
                    JsonHelper.populate(json, answer);
                    answer.read = true;
                }
            } catch (Exception e) {
                answer.read = false;
                Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
            } finally {
                // Sits in finally so the cursor is also closed when populate throws.
                IoUtils.closeCursor(cursor);
            }
            return answer;
        }

        public static void saveAnswer(String itemId, String json) {
            // An empty id or empty JSON is skipped, so no row is ever stored under an empty key.
            if (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(json)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("itemid", itemId);
            values.put("json", json);
            db.save(QaDbHelper.TABLE_NAME_QA_ANSWER, values);
        }
    }

    private static class QaDbHelper extends BaseDbHelper {
        private static final String DB_NAME = "qa";
        /**
         * Raising this makes existing installs run onUpgrade.
         */
        private static final int VERSION = 6;

        private static final String TABLE_NAME_QA_HOT = "qa_hot";
        private static final String TABLE_NAME_QA_MINE = "qa_mine";
        private static final String TABLE_NAME_QA_ANSWER = "qa_answer";

        public QaDbHelper() {
            super(WinCRMApp.getAppContext(), DB_NAME, null, VERSION);
        }

        /**
         * Drops and rebuilds only the two list tables, so cached hot and own lists are lost on
         * upgrade until the next list reply refills them. qa_answer is not dropped here.
         */
        private void recreateTables(SQLiteDatabase db) {
            db.execSQL("drop table if exists " + TABLE_NAME_QA_HOT);
            db.execSQL("drop table if exists " + TABLE_NAME_QA_MINE);
            db.execSQL(StringJoiner.join("create table ", TABLE_NAME_QA_HOT,
                    " (itemid varchar(128) primary key, title text, vote text)"));
            db.execSQL(StringJoiner.join("create table ", TABLE_NAME_QA_MINE,
                    " (itemid varchar(128) primary key, title text, status varchar(8), vote text)"));
        }

        private void createAnswerTable(SQLiteDatabase db) {
            db.execSQL(StringJoiner.join("create table ", TABLE_NAME_QA_ANSWER,
                    " (itemid varchar(128) primary key, json text)"));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            recreateTables(db);
            createAnswerTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreateTables(db);
            // With VERSION at 6, onUpgrade is reached only from versions up to 5, so this branch
            // currently runs on every upgrade. For a later version it leaves the existing answer
            // table as it is.
            if (oldVersion <= 5) {
                // 问题详情表在从版本5及以下升级时创建
                createAnswerTable(db);
            }
        }
    }
}
