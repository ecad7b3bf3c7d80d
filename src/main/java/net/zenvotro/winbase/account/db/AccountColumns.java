/*
 * Column names of the account table; COLUMNS is the projection AccountDao reads with, in the order
 * onCreate declares them.
 */
package net.zenvotro.winbase.account.db;

import android.provider.BaseColumns;

public interface AccountColumns extends BaseColumns {
    public static final String URL = "url";

    public static final String NAME = "name";

    public static final String TOKEN = "token";

    public static final String EXPIRES = "expires";
    
    public static final String BAID = "baid";

    public static final String Contact_id = "contact_id";

    public static final String[] COLUMNS = new String[] {
            _ID, URL, NAME, TOKEN, EXPIRES, BAID, Contact_id
    };
}
