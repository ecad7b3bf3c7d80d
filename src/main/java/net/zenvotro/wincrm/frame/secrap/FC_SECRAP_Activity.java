/*
 * Shows an award page for a resource and lets a logged-in user buy the award, using one request id
 * for two request types. onCreate resolves the fccode to a content view. If no view name is found
 * and the code is not a properties value, it jumps to the not-found screen instead. Otherwise it
 * registers the response listener, the icon click handler, a local broadcast receiver and share
 * message listeners. onContentReady fills the product texts and sends request 349, whose reply
 * draws the remaining count. A click sends request 486, whose success shows a dialog and sends 349
 * again. onDestroy removes the message listeners and the receiver; the other lifecycle calls are
 * passed on to the content view.
 */
package net.zenvotro.wincrm.frame.secrap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.zenvotro.component.ComponentConstants;
import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.common.ResourceDownloadPage;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.libadapter.winshare.WinShareSDKHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.tree.ResourceNode;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgListener;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.common.CitedFV5000View;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_SECRAP_Activity extends ResourceDownloaderBaseActivity {

    private static final String TAG = FC_SECRAP_Activity.class.getSimpleName();

    private BroadcastReceiver addressReceiver;
    
    /**
     * Holds one award reply. Each field is set only when its key is present, so missing keys stay
     * null. Values are read with getString, so numbers arrive as text. A string that is not valid
     * JSON leaves every field null and is only logged.
     */
    private static class AwardInfo {

        /**
         * The key names are also used when building the purchase request, so awardIdKey must match
         * the name the server expects there.
         */
        private String typeKey = "type";
        private String awardIdKey = "awardid";
        private String awardNameKey = "awardname";
        private String totalCountKey = "totalcount";
        private String remainCountKey = "remaincount";
        private String memoKey = "memo";

        private String type;
        private String awardId;
        private String awardName;
        private String totalCount;
        private String remainCount;
        private String memo;

        public AwardInfo(String jsonstr) {
            try {
                JSONObject json = new JSONObject(jsonstr);
                if (json.has(typeKey)) {
                    type = json.getString(typeKey);
                }
                if (json.has(awardIdKey)) {
                    awardId = json.getString(awardIdKey);
                }
                if (json.has(awardNameKey)) {
                    awardName = json.getString(awardNameKey);
                }
                if (json.has(totalCountKey)) {
                    totalCount = json.getString(totalCountKey);
                }
                if (json.has(remainCountKey)) {
                    remainCount = json.getString(remainCountKey);
                }
                if (json.has(memoKey)) {
                    memo = json.getString(memoKey);
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
            }
        }
    }

    private ResourceDownloadPage contentView;

    private Activity activity;

    /**
     * Stays null until the first successful 349 reply; the icon click handler refuses to buy while
     * it is null.
     */
    private AwardInfo awardInfo;

    private RequestManager requestSender;

    /**
     * A single id serves both request types; the listener tells replies apart by requestType.
     */
    private int requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_cont_fc_secrap_layout);

        autoLoad = true;
        activity = this;


        // fall back to the default fccode when none was passed
        ViewConfigParser cfgParser = ViewConfigParser.getInstance();
        // An empty or missing fccode falls back to the page's own code, so the lookup below always
        // has a key.
        if (fcCode == null || fcCode.equals("")) {

            fcCode = "FC_SECRAP";
        }

        String viewName = cfgParser.lookupString(fcCode);

        // The not-found jump happens only when both tests hold; an fccode that is a properties
        // value continues even with an empty view name.
        if (TextUtils.isEmpty(viewName) && !WinFcConstant.isPropertiesValue(fcCode)) {
            Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG, fcCode, viewName});

            Intent intent = new Intent(this, FCNotFoundActivity.class);
            NaviEngine.doJumpForward(this, intent);
        } else {
            // findView may return null, in which case a CitedFV5000View is used so the lifecycle
            // forwarding below has a target.
            contentView = (ResourceDownloadPage) cfgParser.findView(
                    fcCode, fvCode);

            Bundle bundleExtra = new Bundle();
            bundleExtra.putString("fccode", fcCode);
            bundleExtra.putString("fvcode", fvCode);
            bundleExtra.putString("treecode", treeCode);
            bundleExtra.putInt("page_index", 0);
            if (contentView == null) {
                contentView = new CitedFV5000View();
            }
            
            // The layout root is handed to the content view before its onCreate receives the
            // bundle.
            contentView.onEvent(findViewById(R.id.secrap_layout));
            contentView.onCreate(activity, bundleExtra);

            requestId = RequestManager.generateRequestId();
            requestSender = RequestManager.getInstance(activity);
            requestSender.registerListener(requestId, new ChannelListener() {

                @Override
                public void onResponse(int requestType, int flag,
                        ResponseParser response, String msg) {
                    // The loading indicator is dismissed for every reply, including null and error
                    // replies.
                    dismissLoading();

                    if (response == null) {
                        ToastHelper.showMessage(activity.getParent(),
                                getString(R.string.secrap_communicaton_error));
                    } else if (response.error != 0) {
                        String strError = ErrorCodes.getErrorMessage(
                                activity, response.error);

                        if (TextUtils.isEmpty(msg)) {
                            msg = strError;
                        }

                        if (!TextUtils.isEmpty(msg)) {
                            ToastHelper.showMessage(activity.getParent(), msg);
                        }
                    } else {
                        // Success handling is posted to the main thread because both branches
                        // change views.
                        UtilsThread.runOnMainThread(new Runnable() {
                            public void run() {
                                if (requestType == 349) {
                                    awardInfo = new AwardInfo(response.content);
                                    // The count defaults to 0 when remaincount is missing or not
                                    // numeric, because parseInt then throws and the exception is
                                    // caught. For example, "12" gives 12 and null gives 0.
                                    int remainCount = 0;
                                    try {
                                        remainCount = Integer.parseInt(awardInfo.remainCount);
                                    } catch (Exception exc) {
                                        Logger.timeTraceError(exc);
                                    }
                                    showLeftUnits(remainCount);
                                }

                                // After a successful purchase, the award info is fetched again so
                                // the displayed remaining count is refreshed.
                                if (requestType == 486) {
                                    
                                    showBuySuccessDialog();
                                    
                                    requestAwardInfo();
                                }
                            }
                        });
                    }
                }
            });

            ((ImageView) findViewById(R.id.rapicon))
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Buying needs the award id from an earlier 349 reply.
                            if (awardInfo == null
                                    || awardInfo.awardId == null) {
                                ToastHelper
                                        .showMessage(
                                                activity.getParent(),
                                                getString(R.string.secrap_failed_get_product_code));
                                return;
                            }
                            JSONObject param = new JSONObject();
                            // The isLoggedIn flag is true only for the edp or consumer channel.
                            if (UserManager
                                    .getInstance(activity)
                                    .isLoggedIn(ChannelChecks.isEdpChannel() || ChannelChecks.isConsumerChannel())) {

                                showWaitingDialog();

                                String customerId = UserManager
                                        .getInstance(activity)
                                        .getCurrentUser().getCustomerId();
                                String phone = UserManager
                                        .getInstance(activity)
                                        .getCurrentUser().getMobile();

                                // The purchase request is sent only when the current user has a
                                // non-empty customer id; otherwise nothing is sent after the
                                // waiting dialog appears.
                                if (!TextUtils.isEmpty(customerId)) {
                                    try {
                                        param.put(awardInfo.awardIdKey, awardInfo.awardId);
                                        param.put("mobile", phone);
                                        param.put("customerid", customerId);
                                    } catch (JSONException e) {
                                        Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
                                    }

                                    requestSender.sendRequest(
                                            requestId,
                                            486,
                                            getSessionToken(),
                                            param.toString(), true);
                                }
                            } else {
                                NaviEngine.doJumpToLogin(activity, ComponentConstants.loginLabel);
                            }
                        }
                    });

            // When a local broadcast with the action "update address finished" arrives, the share
            // prompt opens.
            addressReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    showShareDialog();
                }
            };
            LocalBroadcastManager.getInstance(
                    activity)
                    .registerReceiver(addressReceiver,
                            new IntentFilter("update address finished"));
            
            // One listener is registered for three message types, but it reacts only to share
            // failure and share success; SINA_AUTH_NOTICE_MSG reaches its default branch.
            MsgCenter.addListener(MsgType.FINISH_SHARE_ACTIVITY_BY_SUCCESS, shareListener);
            MsgCenter.addListener(MsgType.SHARE_FAILED, shareListener);
            MsgCenter.addListener(MsgType.SINA_AUTH_NOTICE_MSG, shareListener);
        }
    }
    
    /**
     * The dialog is attached to the parent activity, as are the toasts in this class.
     */
    private void showBuySuccessDialog() {
        DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
        options.message = activity.getString(R.string.scare_buying_sucess);
        DialogFactory.createOneButtonDialog(activity.getParent(), options);
    }
    
    /**
     * 提示分享
     */
    private void showShareDialog() {
        
        // The dialog is built inside a Runnable given to UtilsThread.runOnMainThread.
        UtilsThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                DialogFactory.MessageOptions msgOpt = new DialogFactory.MessageOptions();
                msgOpt.message = getString(R.string.secrap_succeed_dlgmsg);
                msgOpt.okText = getString(R.string.secrap_share);
                msgOpt.okAction = new Runnable() {
                    @Override
                    public void run() {
                        // The share text is the current resource config's getDesc() value, because
                        // both sides of the conditional produce it.
                        WinShareSDKHelper.startShare(
                                activity,
                                !TextUtils.isEmpty(currentResource.getConfig().
                                        getDesc()) ? currentResource.getConfig().getDesc() : currentResource.getConfig()
                                        .getDesc());
                    }
                };
                msgOpt.cancelText = getString(R.string.secrap_cancel);
                DialogFactory.createMessageDialog(activity.getParent(), msgOpt);
            }
        });
    }

    /**
     * The token is read from ChannelConfig on every call, so each request uses the token current
     * at send time.
     */
    private String getSessionToken() {
        return ChannelConfig.getInstance(WinCRMApp.getAppContext()).getToken();
    }

    @Override
    public void onDestroy() {
        dismissLoading();
        super.onDestroy();
        // The listeners are removed even when onCreate took the not-found path; the content view
        // and receiver are null-checked because that path never creates them.
        MsgCenter.removeListener(MsgType.FINISH_SHARE_ACTIVITY_BY_SUCCESS, shareListener);
        MsgCenter.removeListener(MsgType.SHARE_FAILED, shareListener);
        MsgCenter.removeListener(MsgType.SINA_AUTH_NOTICE_MSG, shareListener);
        if (contentView != null) {
            contentView.onDestroy();
        }

        if (addressReceiver != null) {
            LocalBroadcastManager.getInstance(
                    activity).unregisterReceiver(addressReceiver);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (contentView != null) {
            contentView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (contentView != null) {
            contentView.onPause();
        }
    }

    /**
     * Draws the count as one boxed TextView per character of its decimal text. For example, 305
     * gives three boxes "3", "0" and "5", each with a 3-pixel right margin. A negative value would
     * also give a box for "-".
     */
    private void showLeftUnits(int left) {
        String sLeft = "" + left;
        LinearLayout leftContainer = (LinearLayout) findViewById(
                R.id.secrap_left_units_nums_layout);
        // Old digits are cleared first, because this runs again after every purchase refresh.
        leftContainer.removeAllViews();
        for (int i = 0; i < sLeft.length(); i++) {
            TextView textView = new TextView(activity);
            textView.setText("" + sLeft.charAt(i));
            textView.setTextSize(18);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.setMargins(0, 0, 3, 0);
            textView.setLayoutParams(lparams);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundResource(R.drawable.wincrm_shuzi_bj);

            leftContainer.addView(textView);
        }
        TextView totalTextView = (TextView) findViewById(R.id.secrap_left_units_total);
        // The total is shown as raw text; a reply without totalcount shows the word "null".
        totalTextView.setText("" + awardInfo.totalCount);
    }

    
    private MsgListener shareListener = new MsgListener() {


        @Override
        public void onMessage(Object sender, MsgType msgType, Object... args) {
            switch (msgType) {
                case SHARE_FAILED: {
                    ToastHelper.showMessage(activity, R.string.share_failed);
                } break;
                case FINISH_SHARE_ACTIVITY_BY_SUCCESS: {
                    ToastHelper.showMessage(activity, R.string.share_completed);
                } break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Asks for award info with an empty JSON object "{}" as parameters and the current session
     * token; the reply reaches the 349 branch of the listener.
     */
    private void requestAwardInfo() {
        String token = getSessionToken();
        JSONObject param = new JSONObject();
        requestSender.sendRequest(requestId,
                349, token, param.toString(), false);
    }
    
    /**
     * 刮一刮内容更新
     */
    @Override
    protected void onContentReady() {

        // Does nothing until a resource with a config is available. Otherwise it requests award
        // info and then fills each text whose value is non-empty. Empty values leave the layout's
        // text unchanged, except the price, which is always set.
        if (currentResource != null) {

            ResourceNode rsn = currentResource.getConfig();
            if (rsn == null) {
                return;
            }

            requestAwardInfo();
            
            String memo = rsn.getLongDesc();
            if (!TextUtils.isEmpty(memo)) {

                TextView memoText = (TextView) findViewById(R.id.secrap_underline);
                memoText.setText(memo);
            }

            // Formatted with two decimals in the default locale, so a price of 9.5 becomes "9.50".
            String price = String.format("%.2f", rsn.getPrice());
            TextView priceText = (TextView) findViewById(R.id.secrap_price);
            priceText.setText(price);

            String originalPrice = rsn.getMix();
            if (!TextUtils.isEmpty(originalPrice)) {

                TextView originalPriceText = (TextView) findViewById(R.id.secrap_original_price);
                originalPriceText.setText(originalPrice);
            }
            
            String productName = rsn.getResDesc();
            if (!TextUtils.isEmpty(productName)) {
                
                TextView nameText = (TextView) findViewById(R.id.secrap_name);
                nameText.setText(productName);
            }

            String yugao = rsn.getSerialDesc();
            if (!TextUtils.isEmpty(yugao)) {

                TextView yugaoText = (TextView) findViewById(R.id.yugao_price);
                yugaoText.setText(yugao);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are passed on only when a content view exists, which is not the case on the
        // not-found path.
        if (contentView != null) {
            contentView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Intentionally empty; no success callback work is done here.
     */
    @Override
    public void onSuccess() {
    }

}
