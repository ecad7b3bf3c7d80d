/*
 * Holds the intent action string shared by the sync alarm, receiver and service.
 */
package net.zenvotro.winbase.sync;

public class SyncAction
{
    private static String actionName = null;

    public static String getSyncAction()
    {
        return "net.zenvotro.action.ACTION_SYNC";
    }
}
