/*
 * Bridges to a group-specific configuration class, found by name at runtime, that performs SDK
 * setup, login and logout. getSDKInitClass builds the class name, optionally prefixed with a group
 * name from string resources. Most entry points try the prefixed class first and then the plain
 * one. Each method looks up a public static method by name and parameter types and invokes it with
 * a null receiver. Reflection failures are logged and swallowed, and callers get null or false
 * instead.
 */
package net.zenvotro.winbase.libadapter.winconfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.placeholder.Placeholder;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.ResourceIds;

/**
 * 集团第三方SDK的初始化、登录以及注销
 * 不同集团具有不同的配置类
 * 在LibAdapter里，通过反射使用
 *
 */
public class WinLibInitHelper extends Placeholder {

    private static final String TAG = WinLibInitHelper.class.getSimpleName();

    /**
     * Unprefixed class name; with group_name "abc" the prefixed name becomes
     * "abc.net.zenvotro.config.WinConfig".
     */
    private static final String WINCONFIG = "net.zenvotro.config.WinConfig";

    /**
     * 集团侧进行补充用户信息
     */
    public static void accomplishUserInfo(Activity activity) {
        try {
            // Prefixed lookup first; if the resource is missing or the class cannot be loaded, the
            // unprefixed class is tried.
            Class<?> sdkInitClass = getSDKInitClass(activity, true);
            if(sdkInitClass == null) {
                sdkInitClass = getSDKInitClass(activity, false);
            }
            if(sdkInitClass != null) {
                // The target must be public and static, because getMethod sees only public members
                // and invoke is given a null receiver.
                Method m = sdkInitClass.getMethod("accomplishUserInfo", new Class[]{Activity.class});
                m.invoke(null, new Object[] {
                        activity
                });
            }
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            // Anything the target throws arrives wrapped in InvocationTargetException and stops
            // here, so the caller continues as if the call finished.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * 获取集团登录界面的Intent
     */
    public static Intent getLoginIntent(Activity activity, Bundle bundle) {
        try {
            Class<?> sdkInitClass = getSDKInitClass(activity, true);
            if(sdkInitClass == null) {
                sdkInitClass = getSDKInitClass(activity, false);
            }
            if(sdkInitClass == null) {
                return null;
            }
            Method m = sdkInitClass.getMethod("getLoginIntent", new Class[]{Activity.class, Bundle.class});
            // The target must return an Intent or null. The method returns null when no class is
            // found, when a reflection step fails, or when the target itself returns null.
            Intent intent = (Intent) m.invoke(null, new Object[] {
                    activity, bundle
            });
            return intent;
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * 获取集团配置类，isGY为true时使用集团名作为包名前缀
     */
    public static Class<?> getSDKInitClass(Context context, boolean isGY) {
        String className = WINCONFIG;
        if(isGY) {
            // A resource id of 0 means the string is not defined, and the unprefixed name is kept.
            int resId = ResourceIds.getStringId("group_name");
            if(resId != 0) {
                String groupName = context.getString(resId);
                if(!TextUtils.isEmpty(groupName)) {
                    //优先使用gsk_group_name作为包名前缀
                    int gskGroupResId = ResourceIds.getStringId("gsk_group_name");
                    // gsk_group_name is only consulted once group_name is defined and non-empty;
                    // if gsk_group_name is defined, its value replaces group_name as the prefix.
                    if(gskGroupResId != 0) {
                        groupName = context.getString(gskGroupResId);
                        className = groupName + "." + WINCONFIG;
                    } else {
                        className = groupName + "." + WINCONFIG;
                    }
                }
            }
        }
        Class<?> sdkInitClass = null;
        try {
            // A missing class is logged and yields null, which callers treat as "try the next
            // name" or "do nothing".
            sdkInitClass = Class.forName(className);  //直接使用集团配置信息
        } catch (ClassNotFoundException e) {
            Logger.timeTraceError(e);
        }
        return sdkInitClass;
    }

    /**
     * 处理集团登录的管理
     */
    public static void handleLogin(Context context, int managerType, ResponseParser responseParser,
            WinAccountManager accountManager, ChannelConfig channelConfig, BaseRequest request) {
        try {
            // Unlike the other entry points, login handling only looks up the unprefixed class.
            // The target's return value is not used.
            Class<?> sdkInitClass = getSDKInitClass(context, false);
            if(sdkInitClass != null) {
                Method m = sdkInitClass.getMethod("handleUserManager", new Class[]{
                        Context.class, int.class, ResponseParser.class, WinAccountManager.class,
                        ChannelConfig.class, BaseRequest.class});
                // managerType is boxed to Integer here, and invoke unboxes it to match the
                // int.class parameter.
                Intent intent = (Intent) m.invoke(null, new Object[] {
                        context, managerType, responseParser, accountManager, channelConfig, request
                });
            }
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
     * 处理集团注销
     */
    public static boolean handleLogout(Activity activity) {
        try {
            Class<?> sdkInitClass = getSDKInitClass(activity, true);
            if(sdkInitClass == null) {
                sdkInitClass = getSDKInitClass(activity, false);
            }
            if(sdkInitClass != null) {
                Method m = sdkInitClass.getMethod("handleLogout", new Class[]{Activity.class});
                m.invoke(null, new Object[] {
                        activity
                });
                // true means the target ran without a caught exception; false covers a missing
                // class as well as every caught failure.
                return true;
            }
        } catch (NoSuchMethodException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * 初始化集团第三方SDK
     */
    public static void initLibSDK(Context context) {
        try {
            Class<?> sdkInitClass = getSDKInitClass(context, true);
            if(sdkInitClass == null) {
                sdkInitClass = getSDKInitClass(context, false);
            }

            //调用Class的init方法
            if(sdkInitClass != null) {
                // A no-argument static init is required; a class without it is logged and skipped.
                Method m = sdkInitClass.getMethod("init", new Class[]{});
                m.invoke(null, new Object[] {});
            }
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
