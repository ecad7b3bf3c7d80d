package net.zenvotro.component.libadapter.winwebaction;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.placeholder.Placeholder;
import net.zenvotro.winbase.util.ResourceIds;
import net.zenvotro.winbase.log.Logger;

/**
 * Web action 工厂。
 */
public class WinWebActionHelper extends Placeholder {

	private final static String WINACTIONPACKAGE = "net.zenvotro.winwebaction.webaction";

	private final static String TAG = WinWebActionHelper.class.getSimpleName();

    /**
     * Get instance of BaseWebAction, first looking under the group name prefix.
     * @param cxt
     * @param stub Action name
     * @return the action, or null if none was found
     */
    public static BaseWebAction newInstanceWebAction(Activity cxt, String stub) {
        // The group-prefixed class is tried first so it overrides the generic one. For example,
        // group_name "abc" and stub "Login" try "abc.net.zenvotro.winwebaction.webaction.Login",
        // then "net.zenvotro.winwebaction.webaction.Login".
        BaseWebAction action = getLocalFCClass(cxt, true, stub);
        if (action == null) {
            action = getLocalFCClass(cxt, false, stub);
        }
        
        return action;
    }

    /**
     * @param useGroupName whether to prefix the class name with the group_name string
     */
    private static BaseWebAction getLocalFCClass(Context cxt, boolean useGroupName, String stub) {
        String name = WINACTIONPACKAGE + "." + stub;

        // 寻找组名称resid文件
        if (useGroupName) {
            // 0 means the resource does not exist. In that case, or with an empty group name, the
            // unprefixed name is used, so the same class is tried twice.
            int groupResId = ResourceIds.getStringId("group_name");
            if (groupResId != 0) {
                String groupNameString = cxt.getString(groupResId);
                if (!TextUtils.isEmpty(groupNameString)) {
                    name = groupNameString + "." + WINACTIONPACKAGE + "." + stub;
                }
            }
        }
        
        // 获取页面控制类
        BaseWebAction action = null;
        try {
            // A class that is not a BaseWebAction throws ClassCastException here, which is not
            // caught.
            action = (BaseWebAction)Class.forName(name).newInstance();
        } catch (ClassNotFoundException exp) {
            // This is expected for the first, prefixed attempt when no group-specific action
            // exists; null is returned.
            Logger.timeTraceError(exp);
        } catch (InstantiationException e) {
            Logger.timeTraceError(e);
        } catch (IllegalAccessException e) {
            Logger.timeTraceError(e);
        }

        return action;
    }
}
