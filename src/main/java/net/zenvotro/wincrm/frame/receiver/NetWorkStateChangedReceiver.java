/*
 * Reacts to connectivity changes when some network is active. If Wi-Fi or mobile data reports
 * CONNECTED, it sends a network-connected message through the app's message center. In that case
 * it also starts NaviActionService, but only when no account is logged in.
 */
package net.zenvotro.wincrm.frame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.frame.action.NaviActionService;

public class NetWorkStateChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            ConnectivityManager connectMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, the receiver does nothing at all: no message and no log.
            if (connectMgr != null && connectMgr.getActiveNetworkInfo() != null) {
                // Acts as a 0/1 flag. Wi-Fi and mobile are queried separately, and either one
                // being CONNECTED sets it to 1.
                int connected = 0;
                // wifi
                NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo.State wifiState = wifiNetInfo != null ? wifiNetInfo.getState() : null;
                if (NetworkInfo.State.CONNECTED == wifiState) {
                    connected = 1;
                }
                // GPRS
                NetworkInfo gprsNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo.State gprsState = gprsNetInfo != null ? gprsNetInfo.getState() : null;
                if (NetworkInfo.State.CONNECTED == gprsState) {
                    connected = 1;
                }
                // 如果网络已经连接了
                if (connected != 0) {
                    MsgCenter.send(context, MsgType.MSG_NETWORK_CONNECTED);
                }
                WinAccountManager accountManager = WinAccountManager.getInstance(context);
                // The else branch logs "disconnected" even when a network is connected but the
                // user is already logged in.
                if (connected == 1 && !accountManager.isLoggedIn()) {
                    Logger.debugObjects("NetWorkStateChangedReceiver", "net work is connected");
                    context.startService(new Intent(context, NaviActionService.class));
                } else {
                    Logger.debugObjects("NetWorkStateChangedReceiver", "net work is disconnected");
                }
            }
        }
    }

}
