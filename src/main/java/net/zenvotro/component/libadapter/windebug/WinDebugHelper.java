/*
 * Resolves the debug catalog activity class once, when this helper class is first initialized, and
 * hands out the cached result.
 */
package net.zenvotro.component.libadapter.windebug;

import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

public class WinDebugHelper extends BaseHelper {

    private static final String TAG = WinDebugHelper.class.getSimpleName();

    private static Class<?> debugCatalogActivity = null;

    static {
        try {
            debugCatalogActivity = Class.forName("net.zenvotro.wincrm.frame.debug.DebugCatalogActivity");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public static Class<?> getDebugCatalogActivity() {
        return debugCatalogActivity;
    }
}
