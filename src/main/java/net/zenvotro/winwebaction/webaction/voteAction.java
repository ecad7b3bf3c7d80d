/*
 * Casts a vote from an H5 page, over Cordova only. A user who is not logged in is sent to the
 * login activity, and the page gets no reply. For a logged-in user the array is wrapped under
 * "vote" and kept in margs. An ErrorInfo with type, name and count 1 is built from it.
 * sendVoteAction then submits a ContentVoteRequest on a new thread. onResult hides the progress
 * dialog and replies with type, name, num and errorCode.
 */
package net.zenvotro.winwebaction.webaction;

import android.content.Intent;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.protocol.award.ContentVoteRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login_FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投票
 */
public class voteAction extends BaseWebAction {

    private static final String TAG = voteAction.class.getSimpleName();

    /**
     * The array from the latest vote. onResult reads elements 0 to 2, so it needs at least three;
     * a failed read is only logged, and a partial object is still sent.
     */
    JSONArray margs;
    /**
     * Keys of the reply object. mVote is also the wrapper key, and it must match the literal
     * "vote" read back in voteAction(JSONObject).
     */
    private String mVote = "vote";
    private String mType = "type";
    private String mName = "name";
    private String mNum = "num";
    private String mErrorCode = "errorCode";

    /**
     * The latest vote request, replaced on every send.
     */
    private ContentVoteRequest mWinProtocal436;
    private String mContentId; //内容id

    private void voteAction(JSONArray arg) throws JSONException {
        boolean isLoginConnection = (ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel());
        UserManager userManager = UserManager.getInstance(mActivity);
        boolean loggedIn = userManager.isLoggedIn(isLoginConnection);
        if (!loggedIn) {//未登录 --跳入登陆界面
            Intent it = new Intent(mActivity, FC_2132_Login_FragmentActivity.class);
            mActivity.startActivity(it);

        } else {
            // The dialog opened here is closed only in onResult, after the request returns.
            showProgressDialog();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(mVote,arg);

            // margs must be set before the worker thread starts, because onResult reads it.
            margs = arg;
            voteAction(jsonObject);
        }
    }

    @Override
    public boolean cordova(JSONArray arg, WinCordovaCallback call) throws JSONException {
        voteAction(arg);
        return true;
    }

    @Override
    public boolean jsbridge(String args, JsBridgeCallback call) {
        return false;
    }

    /**
     * Called on the worker thread started by sendVoteAction, so the dialog is hidden and the
     * callback runs from that thread.
     */
    public void onResult(int result){
        hideProgressDialog();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put(mType,margs.get(0).toString());
            jObject.put(mName,margs.get(1).toString());
            jObject.put(mNum,margs.get(2).toString());// 票数
            jObject.put(mErrorCode,result);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        mCordovaCallback.onObjectResult(jObject);
    }

    public void sendVoteAction(JSONArray arg) {
        new Thread(new Runnable() {
            public void run() {
                // The content id comes from TempData under "contentid", not from the page's array.
                mContentId = TempData.getString("contentid");
                CustomerInfo currentUser = UserManager.getInstance(
                        mActivity).getCurrentUser();
                String accountId = currentUser.getCustomerId();

                mWinProtocal436 = new ContentVoteRequest(mActivity, mContentId, null, accountId, arg);
                // submit is called synchronously on the worker thread, and its error field is
                // passed straight to onResult.
                ResponseParser response = mWinProtocal436.submit();

                onResult(response.error);
            }
        }).start();
    }

    public void voteAction(JSONObject arg) throws JSONException {
        ErrorInfo errorInfo = new ErrorInfo();
        // The vote array needs at least two string elements. The count is fixed at 1, and the
        // page's third element is only echoed back as num.
        JSONArray vote = arg.getJSONArray("vote");
        errorInfo.setType(vote.getString(0));
        errorInfo.setName(vote.getString(1));
        errorInfo.setCount(1);
        sendVoteAction(errorInfo.toJson());
    }
}
