package net.zenvotro.winbase.account;

/**
 * One stored account row (see AccountDao) and the Android account type the app's accounts use.
 */
public class WinAccount {

    private static String accountType;

    public String name;
    public String token;
    public long expires;
    public String baid;
    public String contactId;
    public String tag;
    public String key;

    public static String getAccountType() {
        return accountType;
    }

    public static void setAccountType(String type) {
        accountType = type;
    }
}
