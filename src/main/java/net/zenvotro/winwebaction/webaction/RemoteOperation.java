/*
 * Sends a task-update request for the current customer when a web page calls in through Cordova,
 * then hands the server's task status back to the page. cordova passes the argument array to
 * remoteOperation, which picks five strings out of it and forwards them to taskdoing. taskdoing
 * builds and sends a TaskUpdateRequest whose listener calls onResult, and onResult wraps the
 * status name in a JSON object for mCordovaCallback. The JS-bridge entry point does nothing and
 * returns false.
 */
package net.zenvotro.winwebaction.webaction;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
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

public class RemoteOperation extends BaseWebAction {
    private static final String TAG = RemoteOperation.class.getSimpleName();

    /**
     * Needs at least six elements, and index 0 is never read; a null or shorter array sends
     * nothing and the page gets no callback. The order is shuffled on the way to taskdoing: for
     * ["x","t1","s","b","t2","u"], signupTimestamp is "t2", uuid is "u", creater is "s", auditName
     * is "b" and auditTimestamp is "t1".
     */
    private void remoteOperation(JSONArray jsonArray) throws JSONException {
        if (jsonArray != null && jsonArray.length() > 5) {
            String auditTimestamp = jsonArray.get(1).toString();
            String status = jsonArray.get(2).toString();
            String beaconSN = jsonArray.get(3).toString();
            String signupTimestamp = jsonArray.get(4).toString();
            String uuid = jsonArray.get(5).toString();
            taskdoing(signupTimestamp, uuid, status, beaconSN, auditTimestamp);
        }
    }

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback jsCallback) throws JSONException {
        remoteOperation(args);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback jsCallback) {
        return false;
    }

    /**
     * If the put fails, the exception is only logged and an empty JSON object is still delivered
     * to the page.
     */
    public void onResult(String taskstatus) {
        JSONObject json = new JSONObject();
        try {
            json.put("taskstatus", taskstatus);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }
        mCordovaCallback.onObjectResult(json);
    }

    /**
     * The varargs must be either empty, which sends three empty strings, or at least three long;
     * elements past the third are ignored.
     */
    public void taskdoing(String signupTimestamp,
                       String uuid, String... args) {
        final CustomerInfo userinfo = UserManager.getInstance(mActivity).getCurrentUser();
        String creater;
        String auditName;
        String auditTimestamp;
        if (args.length == 0) {
            creater = "";
            auditName = "";
            auditTimestamp = "";
        } else {
            creater = args[0];
            auditName = args[1];
            auditTimestamp = args[2];
        }
        final TaskUpdateRequest request = new TaskUpdateRequest(
                userinfo.getCustomerId(), signupTimestamp, uuid,
                creater, auditName, auditTimestamp);
        // The listener ignores errCode and errmsg and always reports the name of
        // request.getResult() to the page.
        request.setListener(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int errCode, ResponseParser pa,
                    String errmsg) {
                RemoteOperation.this.onResult(request.getResult().name);
            }

        });
        request.send(true);
    }
}
