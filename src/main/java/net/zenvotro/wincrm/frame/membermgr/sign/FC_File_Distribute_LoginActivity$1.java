/*
 * Loads the organization list, or logs in with mode 1, once loading has finished, and drives the
 * login activity's dialogs. When BoxManager reports the box is not ready, it builds a
 * DataSyncRequest from the group name string and the current Baidu location, then sends it. The
 * listener copies the returned items into the activity's orgList and orgNames fields.
 * showOrgSelectDialog and showRetryDialog then read those same fields. When the box is ready and
 * ChannelChecks.isRfdsPatient() holds, it requests a mode-1 login with null credentials instead;
 * otherwise it only dismisses the loading indicator.
 */
package net.zenvotro.wincrm.frame.membermgr.sign;

import android.location.Location;
import android.text.TextUtils;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.protocol.datamodle.LocationParams;
import net.zenvotro.component.protocol.p3xx.DataSyncRequest;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.toast.ToastHelper;

class FC_File_Distribute_LoginActivity$1 implements Runnable
{
   /**
    * Activity whose fields this task reads and writes; run dereferences it immediately, so it must
    * be assigned before the task runs.
    */
   FC_File_Distribute_LoginActivity activity;

   @Override
   public void run() {
       activity.dismissLoading();

       if (!BoxManager.getInstance(activity) .isBoxReady()) {

           Location location = BaiduMapHelper.getLocation(AppContext.getContext());
           // Stored on the activity rather than locally so the retry dialog's resend button can
           // send the same request again.
           activity.orgProtocol = new DataSyncRequest(LocationParams.create(activity.getString(R.string.group_name), location.getLatitude(), location.getLongitude()));
           activity.orgProtocol.setListener(new BaseRequest.ProtocolListener() {
               @Override
               public void onProtocolResult(int route, ResponseParser response, String requestType) {
                   activity.dismissLoading();
                   // Error 0 is success; -1 gets its own toast branch with no retry dialog, and
                   // every other code falls through to the retry dialog.
                   if (response.error == 0) {

                       activity.orgList = activity.orgProtocol.getResult().items;
                       // A null or empty list shows the retry dialog, so the selection dialog
                       // never opens with no items.
                       if (null == activity.orgList || activity.orgList.size() <= 0) {
                           activity.showRetryDialog();
                           return;
                       }

                       int len = activity.orgList.size();

                       // Names are kept parallel to orgList, index for index, so the position
                       // clicked in the selection dialog can look up the matching key.
                       activity. orgNames = new String[len];
                       for (int i = 0; i < len; i++) {
                           activity .orgNames[i] = activity.orgList.get(i).value;
                       }

                       // The selection dialog opens on the main handler after a 100 ms delay, not
                       // directly inside this callback.
                       UtilsThread.getMainHandler().postDelayed(new Runnable() {
                           @Override
                           public void run() {
                               activity .showOrgSelectDialog();
                           }
                       }, 100);
                   } else if (-1 == response.error) {
                       ToastHelper.showMessage(activity , R.string.load_acvt_no_nw);
                   } else {
                       // The server message is toasted only when non-empty, but the retry dialog
                       // is shown either way.
                       String errMsg = ErrorCodes.getErrorMessage(response.error);
                       if (!TextUtils.isEmpty(errMsg)) {
                           ToastHelper.showMessage(activity , errMsg);
                       }
                       activity .showRetryDialog();
                   }
               }
           });

           // The listener is attached before sending, and the callback dismisses the waiting
           // dialog again when the result arrives.
           activity.showWaitingDialog();
           activity.orgProtocol.send(true);
       } else if (ChannelChecks.isRfdsPatient()) {
           // No account or password is sent; the activity's loginCallback receives the result, as
           // it does for the mode-0 login.
           activity. userManager.requestLoginByMode(null, null, activity.loginCallback, 1);
       }
   }
}
