/*
 * Looks up two activity classes by name at runtime, a login screen and a content manager screen,
 * so the module needs neither at build time.
 */
package net.zenvotro.component.libadapter.wincrm;

import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class WinCRMHelper extends BaseHelper {

    private static final String TAG = WinCRMHelper.class.getSimpleName();

    /**
     * Each getter repeats the lookup on every call and returns null, after logging the message,
     * when the class is not present.
     */
    public static Class<?> getFC_2132_Login() {
        Class<?> clazz = null;

        try {
            clazz = Class.forName("net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return clazz;
    }

    public static Class<?> getFC_4210_ContentMgrActivity() {
        Class<?> clazz = null;

        try {
            clazz = Class.forName("net.zenvotro.wincrm.frame.contentmgr.activity.FC_4210_ContentMgrActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return clazz;
    }

}
