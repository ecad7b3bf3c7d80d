/*
 * Forwards share requests, listener removal, a flag and a platform lookup to the static methods of
 * a class found by name at load time, so the share library is optional. The static block resolves
 * that class once into the shared field. Every method checks that field, finds the target method
 * by its exact parameter types, invokes it with a null receiver, and logs any reflection failure
 * by its message instead of throwing. When the class is absent, every call does nothing, getFlag
 * answers false and getPlatform answers an empty string.
 */
package net.zenvotro.component.libadapter.winshare;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.zenvotro.winbase.libadapter.winsharesdk.Image;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareContent;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.placeholder.Placeholder;

/**
 * 分享；
 *
 */

public class WinShareSDKHelper extends Placeholder {

    /**
     * Set once by the static block and left null when the share class is not on the classpath,
     * which turns every method below into a no-op or a default return.
     */
    private static Class<?> share;

    private static final String TAG = WinShareSDKHelper.class.getSimpleName();

    static {
        try {
            // One-argument Class.forName uses this class's loader and initializes the target, so
            // the target's static setup runs during this helper's own class initialization.
            share = Class.forName("net.zenvotro.sharedsdk.Share");
        } catch (ClassNotFoundException e) {
            // A missing class is traced, not thrown, and the field keeps its null value.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public static void startShare(Context context, String message) {

        if (share != null) {

            try {
                // getMethod matches public methods by exact parameter types, so the target must
                // declare a public startShare(Context, String). A differing signature ends in
                // NoSuchMethodException and the call is skipped.
                Method startShare = share.getMethod("startShare", Context.class, String.class);
                // The null receiver means the target must be static; the return value is ignored.
                startShare.invoke(null, context, message);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever the share method itself threw, so
                // failures inside the library are logged here and do not reach the caller.
                Logger.error(TAG, e.getMessage());
            }
        }

    }

    public static void startShare(Context context, String sharePic, ArrayList<Image> data){
        if (share != null) {

            try {
                // ArrayList.class is the erased type, so the Image element type plays no part in
                // the lookup.
                Method startShare = share.getMethod("startShare", Context.class, String.class, ArrayList.class);
                startShare.invoke(null, context, sharePic, data);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    public static void startShare(Context context, ShareContent content, ShareCallback callback)
    {
        if (share != null) {

            try {
                Method startShare = share.getMethod("startShare", Context.class, ShareContent.class, ShareCallback.class);
                startShare.invoke(null, context, content, callback);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    public static void startShare(Context context, String platform, ShareCallback callback) {

        if (share != null) {

            try {
                // This has the same arity as the (Context, ShareContent, ShareCallback) overload
                // but is told apart by String in the second slot, so each overload reaches its own
                // target method.
                Method startShare = share.getMethod("startShare", Context.class, String.class, ShareCallback.class);
                startShare.invoke(null, context, platform, callback);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error(TAG, e.getMessage());
            }
        }

    }

    public static void startShare(Context context, String sharePic, ArrayList<Image> data, ShareCallback callback)
    {
        if (share != null) {

            try {
                Method startShare = share.getMethod("startShare", Context.class, String.class, ArrayList.class, ShareCallback.class);
                startShare.invoke(null, context, sharePic, data, callback);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    public static void startShare(Context context, ShareContent content, boolean isShareTannel, ShareCallback callback)
    {
        if (share != null) {

            try {
                // boolean.class asks for a primitive parameter; invoke receives the boxed
                // isShareTannel and unboxes it on the way in.
                Method startShare = share.getMethod("startShare", Context.class, ShareContent.class, boolean.class, ShareCallback.class);
                startShare.invoke(null, context, content, isShareTannel, callback);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    public static void removeListener(ShareCallback listener)
    {
        if (share != null) {

            try {
                // The listener is forwarded as is and nothing is tracked on this side, so callers
                // keep their own reference to pass here.
                Method removeListener = share.getMethod("removeListener", ShareCallback.class);
                removeListener.invoke(null, listener);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    public static Boolean getFlag(){
        // Defaults to false, which is also the answer when the class is absent or the reflective
        // call fails.
        Boolean result = false;
        if (share != null) {

            try {
                Method getFlag = share.getMethod("getFlag");
                // The Object returned by invoke is cast to Boolean and returned unchanged.
                result = (Boolean)getFlag.invoke(null);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error(TAG, e.getMessage());
            }
        }

        return result;
    }

    public static void setFlag(Boolean arg){
        if (share != null) {

            try {
                // The method is looked up with primitive boolean, so invoke unboxes the Boolean
                // argument. A null arg makes invoke throw IllegalArgumentException, which is
                // caught and logged below.
                Method setFlag = share.getMethod("setFlag", boolean.class);
                setFlag.invoke(null, arg);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    public static String getPlatform(Context context, String result){
        if (share != null) {

            try {
                Method getPlatform = share.getMethod("getPlatform", Context.class, String.class);
                // Returns directly on success; every caught failure falls through to the
                // empty-string return.
                return (String)getPlatform.invoke(null, context, result);
            } catch (NoSuchMethodException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                Logger.error(TAG, e.getMessage());
            } catch (InvocationTargetException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        // The empty string is returned both when the class is absent and after any caught
        // reflection failure, so callers cannot tell these cases apart from the value.
        return "";
    }
}
