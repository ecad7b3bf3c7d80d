/*
 * Resolves three activity classes by fully qualified name at run time, so this module compiles
 * without the module that defines them. Each getter returns the Class object, or null after
 * logging when that class is not on the classpath, so callers must check for null before using the
 * result.
 */
package net.zenvotro.component.libadapter.loreal;

import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class LorealHelper extends BaseHelper {
    private static final String TAG = LorealHelper.class.getSimpleName();

    /**
     * Looks the class up on every call rather than caching it, so a missing class costs a caught
     * exception each time.
     */
    public static Class<?> getFC_BA_2500Activity() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("net.zenvotro.wincrm.frame.membermgr.ba.ui.FC_BA_2500Activity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }

    public static Class<?> getFC_BA_LoginActivity() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("net.zenvotro.wincrm.frame.membermgr.ba.ui.FC_BA_LoginActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }

    public static Class<?> getFC_BA_BaInfoActivity() {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("net.zenvotro.wincrm.frame.membermgr.ba.ui.FC_BA_BaInfoActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return clazz;
    }
}
