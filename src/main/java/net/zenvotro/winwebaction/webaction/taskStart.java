/*
 * Reports the start of a task together with the device location, for H5 pages over Cordova only.
 * The first array element is the task id. taskStatus(String) reads the current location from
 * BaiduMapHelper and sends a LocationTaskRequest with the customer id, the task id and the
 * coordinates as strings. The result name from the protocol reply returns to the page as
 * {"taskstatus": name} through onResult.
 */
package net.zenvotro.winwebaction.webaction;

import android.location.Location;

import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.protocol.p3xx.LocationTaskRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class taskStart extends BaseWebAction {

    private static final String TAG = taskStart.class.getSimpleName();

    private void taskStatus(JSONArray arg) throws JSONException {
        String taskId = null;
        // A null or empty array leaves taskId null, and the request is still sent.
        if(arg != null && arg.length() > 0){
            taskId = arg.get(0).toString();
        }
        taskStatus(taskId);
    }

    /**
     * cordova/winjs方式获取任务id
     */
    @Override
    public boolean cordova(JSONArray arg, WinCordovaCallback call) throws JSONException {
        taskStatus(arg);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback call) {
        return false;
    }

    public void onResult(String arg) {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("taskstatus",arg);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        mCordovaCallback.onObjectResult(jObject);
    }//将taskStatus状态返回给H5

    /**
     * This overload sends the request; the private JSONArray overload only extracts the id and
     * delegates here.
     */
    public void taskStatus(final String arg) {
        final CustomerInfo currentUser = UserManager.getInstance(mActivity)
                .getCurrentUser();
        Location location = BaiduMapHelper.getLocation(mActivity);
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Longitude comes before latitude in the constructor arguments. Each is turned into a
        // string by concatenation, so 31.5 becomes "31.5".
        final LocationTaskRequest request = new LocationTaskRequest(currentUser.getCustomerId(), arg,
                longitude + "", latitude + "");
        request.setListener(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int arg0, ResponseParser arg1, String arg2) {
                // The page gets only the result's name, whatever the listener arguments carry.
                onResult(request.getResult().name);
            }
        });
        request.send(true);
    }
}
