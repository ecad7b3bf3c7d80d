/*
 * Handles SDK broadcasts by comparing the action with the strings in BaiduMapHelper. A key-check
 * error is logged with a hint to check the key in AndroidManifest.xml, and a network error shows a
 * toast. Every action, including the permission-ok one, is first logged at debug level.
 */
package net.zenvotro.component.libadapter.baidulocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;

public class SDKReceiver extends BroadcastReceiver {
    
    private static final String TAG = SDKReceiver.class.getSimpleName();

    /**
     * 监听 SDK key 验证以及网络异常广播
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debugObjects(TAG, "action: " + action);
        if (action.equals(BaiduMapHelper.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR)) {
        	Logger.timeTraceArgs(TAG, "key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置");
        } else if (action.equals(BaiduMapHelper.SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR)) {
        	ToastHelper.showMessage(context, "");
        }
    }
}
