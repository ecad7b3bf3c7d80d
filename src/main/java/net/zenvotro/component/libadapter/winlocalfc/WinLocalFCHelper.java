/*
 * Runs a local function for a tree item. The item's fc code is turned into a class name in the
 * local fc package, that class is instantiated as a LocalFcHandler, and the work is delegated to
 * its execute. A group-prefixed class name is tried first, then the plain one. A failed load or
 * instantiation in either attempt is logged and treated as no handler.
 */
package net.zenvotro.component.libadapter.winlocalfc;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ResourceIds;

public class WinLocalFCHelper extends BaseHelper {

    private static final String WINLOCALFC = "net.zenvotro.wincrm.frame.localfc";
    private static final String TAG = WinLocalFCHelper.class.getSimpleName();

    /**
     * Returns the handler's own result. It returns false when neither class yields a handler, or
     * when an IllegalArgumentException is thrown on the way.
     */
    public static boolean execute(Activity activity, TreeItem item) {
        boolean result = false;
        try {

            String fc = item.getFc();
            // The grouped lookup comes first, so a group-specific handler wins over the plain one.
            // When group_name is missing or empty, the second call retries the same plain name.
            LocalFcHandler handler = getLocalFCClass(activity, true, fc);
            if (null == handler) {
                handler = getLocalFCClass(activity, false, fc);
            }
            if (null != handler) {
                return handler.execute(activity, item);
            }
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * With fcCode "X", the class is net.zenvotro.wincrm.frame.localfc.X. With group set and a
     * non-empty group_name string "g", it is g.net.zenvotro.wincrm.frame.localfc.X. If
     * group_name is missing or empty, both lookups use the plain name.
     */
    private static LocalFcHandler getLocalFCClass(Context context, boolean group, String fcCode) {
        String fcInvokeClass = WINLOCALFC + "." + fcCode;
        LocalFcHandler handler;
        if (group) {
            // A resource id of 0 is treated as no group_name string, which keeps the plain class
            // name.
            int resId = ResourceIds.getStringId("group_name");
            if (resId != 0) {
                String packageName = context.getString(resId);
                if (!TextUtils.isEmpty(packageName)) {
                    fcInvokeClass = packageName + "." + WINLOCALFC
                            + "." + fcCode;
                }
            }
        }
        try {
            // Needs an accessible no-argument constructor. A class that is found but does not
            // implement LocalFcHandler throws a ClassCastException, which is not caught here or in
            // execute.
            handler = (LocalFcHandler) Class.forName(fcInvokeClass)
                    .newInstance();
        } catch (ClassNotFoundException e) {
            Logger.timeTraceError(e);
            handler = null;
        } catch (InstantiationException e) {
            Logger.timeTraceError(e);
            handler = null;
        } catch (IllegalAccessException e) {
            Logger.timeTraceError(e);
            handler = null;
        }

        return handler;
    }

    /**
     * Contract for local function classes: act on the given item and return a boolean, which
     * execute passes straight back to its caller.
     */
    public interface LocalFcHandler {
        boolean execute(Activity activity, TreeItem item);
    }
}
