/*
 * Forwards push operations to an optional push module by reflection on WinPushIF, which is
 * resolved once in a static block. Each method returns immediately when that class is absent.
 * Otherwise it looks up the static method by name and parameter types and invokes it with a null
 * receiver. Reflection failures, including exceptions thrown by the push module, are only logged,
 * so none of these calls report success or failure to the caller.
 */
package net.zenvotro.component.libadapter.winchat;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;

/**
 * 微推项目　helper类
 */
public class WinPushHelper extends BaseHelper {
    private static final String TAG = WinPushHelper.class.getSimpleName();

    private static Class<?> winPushIF = null;

    static {
        // Runs once at class initialisation. If the class is missing, winPushIF stays null and
        // every method below does nothing.
        try {
            winPushIF = Class.forName("net.zenvotro.winpush.sdk.WinPushIF");
        } catch (ClassNotFoundException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 清除contactId
     */
    public static void clearContactId(Context ctx) {
        if (winPushIF == null) {
            return;
        }
        try {
            Method method = winPushIF.getMethod("clearContactId", Context.class);
            method.invoke(null, ctx);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 微推连接
     */
    public static void connect(Context ctx, boolean isInit) {
        // The same guard as in the other methods, written as an enclosing if: with no push class
        // nothing happens. isInit is passed through unchanged as the boolean parameter.
        if (winPushIF != null) {
            try {
                Method method = winPushIF.getMethod("connect", Context.class, boolean.class);
                method.invoke(null, ctx, isInit);
            } catch (NoSuchMethodException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    /**
     * 推送开关
     */
    public static void enablePush(Context ctx, String contactId, boolean isEnable) {
        if (winPushIF == null) {
            return;
        }
        try {
            // The third parameter is declared as boolean.class, so invoke unboxes the boxed
            // isEnable to match it.
            Method method = winPushIF.getMethod("enablePush", Context.class, String.class, boolean.class);
            method.invoke(null, ctx, contactId, isEnable);
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
}
