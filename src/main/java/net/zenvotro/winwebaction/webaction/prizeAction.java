/*
 * Sends a prize draw request for the current user and reports the outcome to the page as a JSON
 * object. Only the Cordova entry is handled, and jsbridge returns false. The member id and mobile
 * come from UserManager and the activity id comes from TempData. The listener turns the response
 * into result, awarditemid, totalCount and remianCount fields, adding an error message on failure.
 */
package net.zenvotro.winwebaction.webaction;

import android.text.TextUtils;

import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.protocol.award.AwardApplyRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * @desc 抽奖动作
 * 
 */
public class prizeAction extends BaseWebAction {

    private static final String TAG = prizeAction.class.getSimpleName();

    /**
     * Field names read from the success response in parser.content.
     */
    private static final String AWARDITEMID = "awarditemid";
    private static final String TOTALCOUNT = "totalcount";
    private static final String REMIANCOUNT = "remaincount";

    public prizeAction() {
    }

    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback callback){

        prizeAction(args, callback);

        return true;
    }

    @Override
    public boolean jsbridge(String param, JsBridgeCallback callback) {
    	
    	return false;
    }

    /**
     * 
     * @param callback 回调
     * @desc 发送抽奖请求，并把结果回调给页面。
     */
    private void prizeAction(JSONArray args, WinCordovaCallback callback) {

        // Kept as a final local so the anonymous listener can reach the callback when the response
        // arrives.
        final WinCordovaCallback oldCallBack = callback;
        CustomerInfo customerInfo = UserManager.getInstance(this.mActivity).getCurrentUser();
        String memCode = customerInfo.getCustomerId();
        // The TempData key is the literal text "getAwardId()", not a method call.
        String actionID = TempData.getString("getAwardId()");

        AwardApplyRequest req = new AwardApplyRequest(this.mActivity, memCode, actionID,
            customerInfo.getMobile(), "1");
        
        req.setListener(new BaseRequest.ProtocolListener() {

            @Override
            public void onProtocolResult(int error, ResponseParser parser,
                String data) {

                boolean isSuccess = false;
                String errorMsg = "";
                JSONObject json = new JSONObject();
                String awardItemid = "";
                int totalCount = 0;
                // These defaults are sent when the response omits the fields: no item, a total of
                // 0 and 3 remaining.
                int remianCount = 3;

                // With a null parser the callback is never called.
                if (parser != null) {

                    try {

                        switch (parser.error) {

                        // Error 0 still fails unless awarditemid is non-empty. {"totalcount":5}
                        // alone gives result "0" with the prize_null message.
                        // {"awarditemid":"A1","totalcount":5} gives result "1", totalCount 5 and
                        // remianCount 3.
                        case 0:

                            JSONObject jsonrep = new JSONObject(parser.content);

                            if (jsonrep.has(AWARDITEMID)) {
                                awardItemid = jsonrep.getString(AWARDITEMID);
                            }

                            if (jsonrep.has(TOTALCOUNT)) {
                                totalCount = jsonrep.getInt(TOTALCOUNT);
                            }

                            if (jsonrep.has(REMIANCOUNT)) {
                                remianCount = jsonrep.getInt(REMIANCOUNT);
                            }

                            isSuccess = !TextUtils.isEmpty(awardItemid);
                            if (!isSuccess) {
                                errorMsg = mActivity.getString(R.string.prize_null);
                            }

                            break;
                        // Non-zero codes take their text from ErrorCodes, and an empty text falls
                        // back to prize_failed_try_again below.
                        default:
                            errorMsg = ErrorCodes.getErrorMessage(mActivity,
                                parser.error);
                            break;
                        }

                        if (isSuccess) {

                            json.put("result", "1");
                            json.put("errorCode", "");
                            json.put("awarditemid", awardItemid);
                            json.put("totalCount", totalCount);
                            json.put("remianCount", remianCount);
                        } else {

                            json.put("result", "0");
                            json.put("errorMessage", TextUtils.isEmpty(errorMsg) ? mActivity
                                .getString(R.string.prize_failed_try_again)
                                : errorMsg);
                            // Failure sends the counts as the strings "0" and "3", while success
                            // sends integers, so the page receives both forms.
                            json.put("awarditemid", "");
                            json.put("totalCount", "0");
                            json.put("remianCount", "3");
                        }
                    } catch (Exception e) {
                        // A parse or put error is only logged, and the JSON built so far, possibly
                        // empty, is still sent.
                        Logger.timeTraceArgs(TAG, e.getMessage());
                    }

                    oldCallBack.onObjectResult(json);
                }
            }
        });

        req.send(true);
    }
}
