/*
 * Marks a task as in progress for an H5 page, over Cordova only; jsbridge declines by returning
 * false. The Cordova array supplies a task id and a customer id. taskdoing sends a
 * TaskUpdateRequest for the current user. When the protocol answers, the request's result name
 * goes back through onResult to mCordovaCallback as {"taskstatus": name}. That reply arrives after
 * send returns, so mCordovaCallback must still be usable then.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.protocol.p3xx.TaskUpdateRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务进行的任务状态
 */
public class taskDoing extends BaseWebAction {

    private static final String TAG = taskDoing.class.getSimpleName();

    /**
     * Both ids are read only when the array has at least two elements; otherwise both stay null
     * and the request is still sent with null values.
     */
    private void taskDoing(JSONArray arg) throws JSONException {
        String taskId = null;
        String customerId = null;
        if(arg != null && arg.length() > 1){
            taskId = arg.get(0).toString();
            customerId = arg.get(1).toString();
        }
        // The customer id from the page is passed into taskdoing's token parameter.
        taskdoing(taskId,customerId);
    }

    /**
     * cordova/winjs方式获取任务id
     */
    @Override
    public boolean cordova(JSONArray arg, WinCordovaCallback call) throws JSONException {
        taskDoing(arg);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback call) {
        return false;
    }

    /**
     * Builds {"taskstatus": arg}. A put failure is only logged, and the object is delivered
     * anyway.
     */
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
     * When varargs are given they are read as longitude, latitude and address in that order, so
     * any caller that passes some must pass all three. With none, empty strings are sent, and the
     * cordova path passes none.
     */
    public void taskdoing(final String id,final String token,final String ...args) {
        final CustomerInfo currentUser = UserManager.getInstance(mActivity)
                .getCurrentUser();
        String longitude = "";
        String latitude = "";
        String address = "";
        if (args.length != 0) {
            longitude = args[0];
            latitude = args[1];
            address = args[2];
        }
        final TaskUpdateRequest request = new TaskUpdateRequest(currentUser.getCustomerId(), id,
                token, longitude, latitude, address);
        request.setListener(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int arg0, ResponseParser arg1, String arg2) {
                // The listener ignores its arguments and reports the name of the request's own
                // result.
                onResult(request.getResult().name);
            }
        });
        request.send(true);
    }
}
