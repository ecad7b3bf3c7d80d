/*
 * Reads and writes the account table through one writable database, which the private constructor
 * opens and a process-wide singleton keeps. Each call runs a synchronous query on the caller's
 * thread. upsertAccount chooses between update and insert by first looking the name up, and the
 * two read methods copy the first or the last row into a new WinAccount.
 */
package net.zenvotro.winbase.account.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import net.zenvotro.winbase.account.WinAccount;

public class AccountDao {
    private static AccountDao instance;
    private SQLiteDatabase database = null;
    private AccountDbHelper dbHelper;

    private AccountDao(Context context) {
        dbHelper = new AccountDbHelper(context, AccountDbHelper.DATABASE_VERSION);
        // getWritableDatabase creates or upgrades act.db through AccountDbHelper, on the thread of
        // the first getInstance call.
        database = dbHelper.getWritableDatabase();

    }

    /**
     * The context counts only on the first call.
     */
    public static synchronized AccountDao getInstance(Context context) {
        if (instance == null) {
            instance = new AccountDao(context);
        }
        return instance;
    }

    public long upsertAccount(String url, String accountName, String accountToken,
            long expires, String baid, String contactId) {
        long result = 0;
        ContentValues values = new ContentValues();
        values.put(AccountColumns.URL, url);
        values.put(AccountColumns.NAME, accountName);
        // An empty token, baid or contactId is left out, so an update keeps the stored value; for
        // example, a save with a null baid keeps the earlier baid. URL, name and expiry are always
        // written.
        if (!TextUtils.isEmpty(accountToken)) {
            values.put(AccountColumns.TOKEN, accountToken);
        }
        values.put(AccountColumns.EXPIRES, expires);
        if (!TextUtils.isEmpty(baid)) {
            values.put(AccountColumns.BAID, baid);
        }
        if (!TextUtils.isEmpty(contactId)) {
            values.put(AccountColumns.Contact_id, contactId);
        }
        WinAccount item = getAccountByName(accountName);
        if (item != null) {
            String[] whereArgs = new String[] {
                accountName
            };
            // The update hits every row with this name and returns how many changed; insert
            // returns the new row id or -1, so the result means different things on each branch.
            result = database.update(AccountDbHelper.ACCOUNT_TABLE, values,
                    AccountColumns.NAME + "=?", whereArgs);
        } else {
            result = database.insert(AccountDbHelper.ACCOUNT_TABLE, null, values);
        }
        return result;
    }

    public WinAccount getLastAccount() {
        Cursor cursor = null;
        WinAccount item = null;
        // No ordering is requested, so moveToLast takes the final row in the order SQLite returns;
        // the result is null when the table is empty.
        cursor = database.query(AccountDbHelper.ACCOUNT_TABLE, AccountColumns.COLUMNS, null, null,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToLast()) {
           	 	item = new WinAccount();
	            item.name = cursor.getString(cursor
	                    .getColumnIndex(AccountColumns.NAME));
	            item.token = cursor.getString(cursor
	                    .getColumnIndex(AccountColumns.TOKEN));
	            item.expires = cursor.getLong(cursor
	                    .getColumnIndex(AccountColumns.EXPIRES));
	            item.baid = cursor.getString(cursor
	            		.getColumnIndex(AccountColumns.BAID));
	            item.contactId = cursor.getString(cursor.getColumnIndex(AccountColumns.Contact_id));
            }
            cursor.close();
        }
        return item;
    }

    public void deleteAccount(String account) {
        String[] whereArgs = new String[] {
            account
        };
        // Removes every row with this name.
        database.delete(AccountDbHelper.ACCOUNT_TABLE, AccountColumns.NAME + "=?", whereArgs);
    }

    public WinAccount getAccountByName(String accountName) {
        Cursor cursor = null;
        WinAccount item = null;
        // A null name drops the filter and matches the first row of the whole table; the name
        // column is not copied into the item.
        cursor = database.query(AccountDbHelper.ACCOUNT_TABLE, AccountColumns.COLUMNS,
                accountName != null ? AccountColumns.NAME + "=?" : null,
                accountName != null ? new String[] {
                    accountName
                } : null, null, null, null);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                item = new WinAccount();
                cursor.moveToFirst();
                item.token = cursor.getString(
                        cursor.getColumnIndex(AccountColumns.TOKEN));
                item.expires = cursor.getLong(
                        cursor.getColumnIndex(AccountColumns.EXPIRES));
                item.baid = cursor.getString(
                        cursor.getColumnIndex(AccountColumns.BAID));
                item.contactId = cursor.getString(cursor.getColumnIndex(AccountColumns.Contact_id));
            }
            cursor.close();
        }
        return item;
    }

}
