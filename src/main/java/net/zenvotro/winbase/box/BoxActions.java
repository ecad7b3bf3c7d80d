/*
 * Holds shared broadcast action names, intent extra keys and mutable static flags for box
 * connection events. The status and time-out action names are built by prefixing the running app's
 * package name. That name is read from the app context on first use and cached in packageName.
 */
package net.zenvotro.winbase.box;

import net.zenvotro.winbase.AppContext;

public class BoxActions
{
    public static String extraNumber = "number";

    // suffix of the action that notifies current box connection status
    private static String boxStatusSuffix = ".ACTION_BOX_STATUS";
    public static String extraStatus = "status";

    private static String networkTimeoutSuffix = ".ACTION_NW_TIMEOUT";
    private static String packageName = null;
    
    public static long noTimeout = -1;
    
    public static int phase = 1;
    
    public static boolean ready = false;
    
    public static boolean boxPresent = false;
    
    public static String actionGetPhoneNum = "net.zenvotro.wincrm.ACTION_GET_PHONE_NUM";

    public static String actionTryDisBox = "net.zenvotro.wincrm.ACTION_TRY_DIS_BOX";

    public static String actionCanDisBox = "net.zenvotro.wincrm.ACTION_CAN_DIS_BOX";

    /**
     * Returns the package-qualified status action; for a package "a.b" the result is
     * "a.b.ACTION_BOX_STATUS". The first call needs AppContext to already hold a context.
     */
    public static String boxStatusAction()
    {
        if (null == packageName)
        {
            packageName = AppContext.getContext().getPackageName();
        }
        
        return packageName + boxStatusSuffix;
    }
    
    public static String networkTimeoutAction()
    {
        if (null == packageName)
        {
            packageName = AppContext.getContext().getPackageName();
        }
        
        return packageName + networkTimeoutSuffix;
    }
    
    public static String extraType = "type";
    
    public static boolean enabled = false;

    public static String pendingData = null;
}
