/*
 * Shows AlertActivity for pushed actions of types 504, 505 and 506 when the app is not in the
 * foreground, although getType reports only 504. The action's type, message, page and page type
 * travel to the alert as intent extras.
 */
package net.zenvotro.wincrm.frame.action;

import android.app.ActivityManager;
import android.content.Intent;

import net.zenvotro.winbase.action.ActionProcess;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.ActionModel;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.notification.AlertActivity;

public class Action504505506Process extends ActionProcess {

    private static final String TAG = Action504505506Process.class
            .getSimpleName();

    @Override
    public int getType() {
        return 504;
    }

    @Override
    public int getPriority() {
        return 50;
    }

    @Override
    public boolean processAction(int type, ActionModel actionModel,
            Object activity) {
        // The result is false only for a null message; the switch still runs in that case, so the
        // alert can start with a null msg extra. Types outside 504 to 506 do nothing.
        boolean ret = true;

        String msg = actionModel.msg;
        String page = actionModel.page;

        if (null == msg) {
            ret = false;
            Logger.debugObjects(new Object[] {TAG, "action without message, error"});
        }

        switch (type) {
            case 504:
            case 505:
            case 506:
                // Takes this app's package as the top package only while this process is in the
                // foreground. The alert is shown only while this app is not in front.
                ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
                // getMyMemoryState fills the importance of the calling process only, so no other
                // app's state is read.
                ActivityManager.getMyMemoryState(processInfo);
                String topPackage = processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        ? WinCRMApp.getAppContext().getPackageName() : null;
                String logonPackage = WinCRMApp.getAppContext()
                        .getPackageName();
                if (!logonPackage.equals(topPackage)) {
                    Intent alarmIntent = new Intent(
                            WinCRMApp.getAppContext(),
                            AlertActivity.class);
                    alarmIntent.putExtra("type", type);
                    alarmIntent.putExtra("msg", msg);
                    alarmIntent.putExtra("page", page);
                    alarmIntent.putExtra("pagetype", actionModel.pageType);
                    // NEW_TASK is required because the activity is started from the application
                    // context, which has no task of its own.
                    alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    WinCRMApp.getAppContext()
                            .startActivity(alarmIntent);
                }
                break;
        }

        return ret;
    }

}
