/*
 * Reaches two classes under the host application's package by name, so this module builds without
 * them. checkInfo calls a static check and returns false on any reflection failure, and
 * getChoiceRoleActivity returns the activity class or null.
 */
package net.zenvotro.component.libadapter.wintimeline;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.placeholder.Placeholder;

/**
 * 时间轴；
 *
 */

public class WinTimeLineHelper extends Placeholder {

    private static final String TAG = WinTimeLineHelper.class.getSimpleName();

    public static boolean checkInfo(Activity context) {
        boolean flag = false;

		try {
            // The name is built from the runtime package: package com.example.app gives
            // com.example.app.timeline.FVMemberCenterInfoListView. Initialize is true, so the
            // class's static setup runs before checkInfo is invoked.
            Class<?> timeLineInfoList = Class.forName(context.getPackageName() + ".timeline.FVMemberCenterInfoListView", true, WinTimeLineHelper.class.getClassLoader());
            Method checkInfo = timeLineInfoList.getMethod("checkInfo", Activity.class);
            flag = (boolean)checkInfo.invoke(null, context);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, e.getMessage());
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.error(TAG, e.getMessage());
        } catch (InvocationTargetException e) {
            Logger.error(TAG, e.getMessage());
        }
        return flag;
    }

    public static Class<?> getChoiceRoleActivity(Context context){
        Class<?> choiseRole = null;
        try {
            choiseRole = Class.forName(context.getPackageName() + ".timeline.activity.ChoiceRoleActivity", true, WinTimeLineHelper.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, e.getMessage());
        }

        // Null when the class is missing, so callers must check it before using it, for example in
        // an Intent.
        return choiseRole;
    }
}
