package net.zenvotro.winbase.constant;

import net.zenvotro.winbase.AppContext;

public class ActionNames {

    /**
     * Filled on first use. Concurrent first calls at worst compute the same package name twice.
     */
    private static String packageName = null;
    /**
     * The default is 32 × 1024 = 32768 bytes. This is a mutable global shared by all callers.
     */
    public static int bufferSize = 32 * 1024;

    public static String getInitDoneAction() {
        return ActionConstant.ACTION_INIT_DONE;
    }

    public static void setBufferSize(int bufferSize) {
        ActionNames.bufferSize = bufferSize;
    }

    public final static String getNaviChangedAction() {
        if (packageName == null) {
            packageName = AppContext.getContext().getPackageName();
        }
        return packageName + ".ACTION_NAVI_CHANGED";
    }

    public final static String getLogoutAction() {
        if (packageName == null) {
            packageName = AppContext.getContext().getPackageName();
        }
        return packageName + ".ACTION_LOGOUT";
    }

    /**
     * The broadcast that runs a scheduled action (see ActionScheduler and ActionReceiver).
     */
    public static String getActionName() {
        return ActionConstant.ACTION_FOR_ACTION;
    }

    /**
     * The broadcast that retries a hidden action's url; the url travels in the "url" extra.
     */
    public final static String getHiddenActionName() {
        if (packageName == null) {
            packageName = AppContext.getContext().getPackageName();
        }
        return packageName + ".ACTION_HIDDEN_ACTION";
    }

}
