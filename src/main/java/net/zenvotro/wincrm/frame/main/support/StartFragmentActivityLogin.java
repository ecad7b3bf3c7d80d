/*
 * Decides where an entry activity goes after startup: the home flow, the login page, another page
 * or an error dialog. The subclass supplies the login mode. onNaviDone starts the flow and usually
 * runs doLogin on a background thread. doLogin checks the channel, the mode, the local login state
 * and any stored account, and for some cases asks the server through UserManager, whose callbacks
 * route the result. goHome hands off to jumpToHome, which reads the launching intent's extras to
 * open a target page or an advert. The wait dialog is touched only inside runnables posted to the
 * main handler with this activity as token, so onDestroy can drop any that are still pending.
 */
package net.zenvotro.wincrm.frame.main.support;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winretail.WinRetailHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviEngineBase;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.resmgr.tree.ResourceBase;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserCallback;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.component.widget.dialog.DialogFactory.MessageOptions;
import net.zenvotro.component.widget.dialog.DialogFactory.OneButtonOptions;
import net.zenvotro.component.widget.dialog.ProgressDialog2;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.box.BoxManager;
import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.feature.ProgressBarSwitch;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseFragmentActivity;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.AdvertActivity;
import net.zenvotro.wincrm.frame.main.AdvertManager;
import net.zenvotro.wincrm.frame.membermgr.activity.FC_2201_MemberInfo;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2160_ModifyPassword;

public abstract class StartFragmentActivityLogin extends WinStatBaseFragmentActivity {

    private static final String TAG = StartFragmentActivityLogin.class.getSimpleName();

    /**
     * Set to this in onCreate so the inner classes and runnables can pass the activity to dialogs
     * and navigation calls.
     */
    protected Activity activity;

    /**
     * Loaded in the retail branch of doLogin. The weak-password dialog's decline action goes home
     * only when this is set.
     */
    private CustomerInfo userInfo;

    /**
     * Created and shown only inside runnables on the main thread. Each show builds a new instance.
     */
    private ProgressDialog2 waitDialog;

    /**
     * Fetched at the start of each doLogin that passes the loggingIn guard. The SMS callback
     * reuses it for forced logout.
     */
    private UserManager userManager;

    private final boolean skipNavi = false;

    /**
     * Delay in milliseconds used by the delayed jump when jumpToHome is asked to skip ad
     * searching.
     */
    private final int delayMillis = 1000;

    /**
     * Shared result handler for the mode 1 and mode 2 login requests.
     */
    private LoginCallback loginCallback = new LoginCallback();

    /**
     * 此标志用来判断是否正在登录
     */
    private boolean loggingIn = false;

    /**
     * Handles the reply to requestLoginByMode. Error 0 goes home. Any other error also goes home
     * on the five channels checked below; elsewhere the server's message is shown in a one-button
     * dialog. Any exception here, including one from a null resultData, is only logged.
     */
    private class LoginCallback implements UserCallback {

        @Override
        public void onResult(ResponseParser resultData,
                             String errorMessage, Object tag) {

            Logger.timeTraceInMain();

            try {
                switch (resultData.error) {
                    case 0: // 登录成功
                        goHome();
                        break;

                    default: // 登录不成功的情况
                        if (ChannelChecks.isLenientLoginChannel() || ChannelChecks.isTolerantLoginChannel() || ChannelChecks.isMedicalChannel() || ChannelChecks.isPatientChannel() || ChannelChecks.isTherapyChannel()) {
                            goHome();
                        } else {
                            dismissWaitDialog();
                            OneButtonOptions options = new OneButtonOptions();
                            options.message = errorMessage;
                            // Confirming reads LOGIN_MODE from the config properties, treating a
                            // missing value as 0. It hands that mode to showNetworkError with
                            // message 0, so the default no-network text is used if a dialog is
                            // shown.
                            options.confirmAction = new Runnable() {
                                @Override
                                public void run() {
                                    String type = ConfigProperties.getInstance().getProperty("LOGIN_MODE");
                                    int loginType = Integer.parseInt(type == null ? "0" : type);
                                    showNetworkError(loginType, 0);
                                }
                            };
                            DialogFactory.createOneButtonDialog(activity, options);

                        }
                        break;
                }
            } catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    /**
     * Chooses the post-startup destination. The loggingIn flag makes repeat calls return at once.
     * It is cleared only just before the retail SMS request, which lets that request's callback
     * call doLogin again after a forced logout. With needCheckLocalLogin false, mode 0 decides by
     * the stored account alone. This method may run on the background thread started by
     * onNaviDone, which is why every dialog change goes through the main handler.
     */
    private void doLogin(boolean needCheckLocalLogin) {

        Logger.timeTraceInMain("doLogin");

        if (!loggingIn) {

            loggingIn = true;
            Logger.timeTraceInMain();

            userManager = UserManager.getInstance(AppContext.getContext());
            int loginType = getLoginType();

            // Looked up once here. It is used by mode 0 when the local check is skipped, and by
            // modes 1 and 2.
            boolean hasAccount = WinAccountManager.getInstance(this).hasAccount(null);
            // These three channels go straight to the login page without using the login mode or
            // stored state, and loggingIn stays set. Only the encrypted-prefs channel turns on
            // encrypted preferences first.
            if (ChannelChecks.isEncryptedPrefsChannel() || ChannelChecks.isBeautyAdvisorChannel() ||
                    ChannelChecks.isMedicalChannel()) {
                if (ChannelChecks.isEncryptedPrefsChannel()) {
                    Preferences.setEncrypted(true);
                }
                goToLogin();
                return;
            }

            Logger.timeTraceInMain(loginType + "");

            // Mode 0 checks the locally stored login state. Modes 1 and 2 go home with an existing
            // account or else ask the server. Mode 3 only logs, mode 4 opens the login page, and
            // any other value does nothing.
            switch (loginType) {

                case 0:
                    Logger.timeTraceInMain("logintye=0");
                    if (needCheckLocalLogin) {
                        // The flag passed to isLoggedIn is true only on the nickname-required and
                        // consumer channels.
                        if (!userManager.isLoggedIn(ChannelChecks.isNicknameRequiredChannel() || ChannelChecks.isConsumerChannel())) {
                            goToLogin();
                        } else {
                            // On the two vaccine channels, a logged-in session without a stored
                            // user opens the member info page with from set to 0 and init_login
                            // set to true, then returns.
                            if ((ChannelChecks.isVaccineChannel() || ChannelChecks.isRegionalVaccineChannel()) && !userManager.hasStoredUser()) {
                                Intent intent = new Intent(this, FC_2201_MemberInfo.class);
                                intent.putExtra("from", 0);
                                intent.putExtra("init_login", true);
                                NaviEngine.doJumpForwardFinish(this, intent);
                                return;
                            } else {
                                if (ChannelChecks.isRetailChannel()) {
                                    // Retail channels confirm the stored session with an SMS
                                    // request before going home, showing a wait dialog with no
                                    // delay meanwhile.
                                    userInfo = userManager.getCurrentUser();
                                    showWaitDialog(R.string.member_info_get_wait, 0);
                                    // Cleared before the request so the forced-logout path in the
                                    // callback can re-enter doLogin.
                                    loggingIn = false;
                                    // A null stored password is sent as an empty string. Otherwise
                                    // it is trimmed, and a length of 40 on the SHA-1 channel (32
                                    // elsewhere) is taken as already hashed and sent unchanged.
                                    // Any other length is hashed first; for example, a trimmed
                                    // 8-character password on a non-SHA-1 channel is replaced by
                                    // its md5.
                                    String password = "";
                                    String storedPassword = userInfo.getPassword();
                                    if (storedPassword != null) {
                                        password = storedPassword.trim();
                                        if (ChannelChecks.isSha1PasswordChannel()) {
                                            if(password.length() != 40) {
                                                password = BaseRequest.sha1(password);
                                            }
                                        }else{
                                            if(password.length() != 32) {
                                                password = BaseRequest.md5(password);
                                            }
                                        }
                                    }
                                    userManager.requestSms(userInfo.getMobile(), password,
                                            new UserCallback() {
                                                @Override
                                                public void onResult(final ResponseParser response, String message, Object tag) {
                                                    // Every reply first cancels the wait dialog shown
                                                    // before the request.
                                                    dismissWaitDialog();
                                                    // these errors log the user out and start the login again
                                                    if (response.error == 102202
                                                            || response.error == 102203
                                                            || response.error == 102101
                                                            || response.error == 102100) {
                                                        userManager.forceLogout(activity);
                                                        doLogin(true);
                                                    } else if (response.error == 102106) {
                                                        // For this code, a dialog built on the UI thread
                                                        // shows the matching error text. Cancelling logs out
                                                        // and restarts the login check, and confirming opens
                                                        // the dialer with a fixed number.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                MessageOptions options = new MessageOptions();
                                                                options.message = ErrorCodes.getErrorMessage(response.error);
                                                                options.cancelText = getString(R.string.city_selector_cancel);
                                                                options.cancelAction = new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        userManager.forceLogout(activity);
                                                                        doLogin(true);
                                                                    }
                                                                };
                                                                options.confirmText = getString(R.string.call_to_customer_service);
                                                                options.confirmAction = new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Intent intent = new Intent();
                                                                        intent.setAction(Intent.ACTION_DIAL);
                                                                        // 传递电话号码
                                                                        intent.setData(Uri.parse("tel:" + "4000000000"));
                                                                        NaviEngine.doJumpForwardFinish(activity, intent);
                                                                    }
                                                                };
                                                                DialogFactory.createMessageDialog(activity, options);
                                                            }
                                                        });
                                                    } else if (response.error == 102112) {
                                                        // For this code, a dialog offers a password change.
                                                        // Declining goes home only if userInfo is set, and
                                                        // accepting opens the password page with weakPwd set
                                                        // to true.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                MessageOptions options = new MessageOptions();
                                                                options.message = getString(R.string.modity_weak_password);
                                                                options.cancelText = getString(R.string.not_modity);
                                                                options.cancelAction = new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (userInfo != null) {
                                                                            goHome();
                                                                        }
                                                                    }
                                                                };
                                                                options.confirmText = getString(R.string.revise_immediately);
                                                                options.confirmAction = new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Intent intent = new Intent(activity, FC_2160_ModifyPassword.class);
                                                                        intent.putExtra("weakPwd", true);
                                                                        NaviEngine.doJumpForward(activity, intent);
                                                                    }
                                                                };
                                                                DialogFactory.createMessageDialog(activity, options);
                                                            }
                                                        });
                                                    } else {
                                                        // Any other code, 0 included, makes this helper call
                                                        // and then goes home.
                                                        WinRetailHelper.BrandDealerManager_getInstance();
                                                        goHome();
                                                    }
                                                }
                                            });
                                } else {
                                    // Other channels with a local login go home. The exception is
                                    // the nickname-required channel, which sends a user with an
                                    // empty nickname to the login page.
                                    if (ChannelChecks.isNicknameRequiredChannel()) {
                                        if (TextUtils.isEmpty(userManager.getCurrentUser().getNickName())) {
                                            goToLogin();
                                        } else {
                                            goHome();
                                        }
                                    } else {
                                        goHome();
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the local check, an existing account alone decides between home
                        // and login.
                        if (hasAccount) {
                            goHome();
                        } else {
                            goToLogin();
                        }
                    }
                    break;

                case 1:
                case 2:
                    Logger.timeTraceInMain();
                    // An existing account skips the server request; the break leaves the switch
                    // before the request line.
                    if (hasAccount) {
                        Logger.timeTraceInMain();
                        goHome();
                        break;
                    }
                    // Null credentials are passed with the mode number, and the reply arrives in
                    // loginCallback.
                    userManager.requestLoginByMode(null, null, loginCallback, loginType);
                    break;

                // Only logs; nothing navigates from here and loggingIn stays set.
                case 3:
                    Logger.timeTraceInMain();
                    break;

                case 4:
                    Logger.timeTraceInMain();
                    goToLogin();
                    break;

                default:
                    break;
            }

            Logger.timeTraceInMain();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so inner classes can reach the activity; it is null until this runs.
        activity = this;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        Logger.timeTraceInMain();
        dismissWaitDialog();

        // Removes every pending message and runnable whose token is this activity from both
        // handlers. That includes the show, progress and error-dialog runnables this class posts,
        // so none of them run after destruction.
        UtilsThread.getQueueHandler().removeCallbacksAndMessages(this);
        UtilsThread.getMainHandler().removeCallbacksAndMessages(this);
    }

    /**
     * Supplied by the subclass; the value selects the branch in doLogin's switch.
     */
    protected abstract int getLoginType();

    /**
     * Shared exit to the login page, which cancels any showing wait dialog first.
     */
    private void goToLogin() {
        Logger.timeTraceInMain();

        dismissWaitDialog();
        NaviEngine.doJumpToLogin(this, -1);
    }

    /**
     * Shared exit to the home flow. It always passes false, so jumpToHome uses only the immediate
     * jumps.
     */
    private void goHome() {

        Logger.timeTraceInMain();

        dismissWaitDialog();
        jumpToHome(false);
    }

    /**
     * Does nothing when the progress bar feature is off. The cancel is posted to the main handler
     * at the current uptime instead of done inline, so the background login thread may call this.
     * The cancel runs after messages already queued for that time, such as a show posted earlier
     * with zero delay.
     */
    private void dismissWaitDialog() {

        Logger.timeTraceInMain();

        if (ProgressBarSwitch.isProgressBarEnabled()) {

            UtilsThread.getMainHandler().postAtTime(new Runnable() {

                @Override
                public void run() {
                    // Only a dialog that is still showing is cancelled; a null or hidden one is
                    // left alone.
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.cancel();
                    }
                }
            }, StartFragmentActivityLogin.this, SystemClock.uptimeMillis());

        }
    }

    /**
     * Sets the shown dialog's progress on the main thread and does nothing if no dialog is showing
     * then. A value of exactly 100 also posts a dismiss.
     */
    protected void updateWaitProgress(final int progress) {

        Logger.timeTraceInMain();

        if (ProgressBarSwitch.isProgressBarEnabled()) {

            UtilsThread.getMainHandler().postAtTime(new Runnable() {

                @Override
                public void run() {
                    if (waitDialog != null && waitDialog.isShowing()) {
                        waitDialog.setProgress(progress);
                        if (100 == progress) {
                            dismissWaitDialog();
                        }
                    }
                }
            }, StartFragmentActivityLogin.this, SystemClock.uptimeMillis());
        }
    }

    /**
     * message is a string resource id, and delay is a number of milliseconds added to the current
     * uptime. The dismiss posted first has an earlier or equal time, so it runs before the show.
     * The show still returns early if a dialog is showing when it runs.
     */
    protected void showWaitDialog(final int message, final int delay) {

        Logger.timeTraceInMain();

        if (ProgressBarSwitch.isProgressBarEnabled()) {
            dismissWaitDialog();
            UtilsThread.getMainHandler().postAtTime(new Runnable() {

                @Override
                public void run() {

                    if (waitDialog != null && waitDialog.isShowing()) {
                        return;
                    }

                    waitDialog = new ProgressDialog2(activity);
                    // The start_activity_waiting id gets a dialog with no title text and progress
                    // 0, which updateWaitProgress then advances. Any other id is shown as message
                    // text.
                    if (message == R.string.start_activity_waiting) {
                        waitDialog.setTitleText(null);
                        waitDialog.setCancelable(false);
                        waitDialog.setProgress(0);
                        waitDialog.setCanceledOnTouchOutside(true);
                    } else {
                        waitDialog.setMessage(getResources().getString(message));
                    }
                    waitDialog.show();
                }
            }, StartFragmentActivityLogin.this, SystemClock.uptimeMillis() + delay);
        }
    }

    /**
     * which is a login mode, and message is a string resource id where 0 selects the default
     * no-network text. Mode 5 or any of the listed channels gets the handling below; every other
     * channel goes straight home.
     */
    protected void showNetworkError(final int which, final int message) {

        Logger.timeTraceInMain();

        dismissWaitDialog();

        if (which == 5 || ChannelChecks.isVaccineChannel() || ChannelChecks.isRegionalVaccineChannel() || ChannelChecks.isAutomotiveChannel() || ChannelChecks.isSalesPromotionChannel() || ChannelChecks.isOnlineStoreChannel() || ChannelChecks.isDistributorChannel() || ChannelChecks.isNicknameRequiredChannel()
                || ChannelChecks.isBpmChannel()
                || ChannelChecks.isBeautyAdvisorChannel() || ChannelChecks.isRetailSalerChannel() ||
                ChannelChecks.isRetailDealerChannel() || ChannelChecks.isOrderMeetingChannel() ||
                ChannelChecks.isEncryptedPrefsChannel() || ChannelChecks.isMedicalChannel() ||
                ChannelChecks.isPatientChannel() || ChannelChecks.isTherapyChannel()) {

            // A box status of 1 or 2 opens the login page instead. Any other status shows a
            // one-button dialog whose cancel action navigates back.
            if ((BoxManager.getInstance(this).getBoxStatus() != 1) &&
                    (BoxManager.getInstance(this).getBoxStatus() != 2)) {
                UtilsThread.getMainHandler().postAtTime(new Runnable() {

                    @Override
                    public void run() {
                        OneButtonOptions options = new OneButtonOptions();
                        options.message = getString(message == 0 ? R.string.start_activity_nonet_connect : message);
                        options.cancelAction = new Runnable() {
                            @Override
                            public void run() {
                                NaviEngine.doJumpBack(activity);
                            }
                        };
                        DialogFactory.createOneButtonDialog(activity, options);
                    }
                }, StartFragmentActivityLogin.this, SystemClock.uptimeMillis());
            } else {
                goToLogin();
            }
        } else {
            goHome();
        }
    }

    /**
     * Entry point for subclasses. The flagship-store channel goes home at once on the calling
     * thread. Others run doLogin(true) on a new background-priority thread, so the local login
     * check is always done there.
     */
    protected void onNaviDone() {

        Logger.timeTraceInMain("loginByGetNaviDone");

        if (ChannelChecks.isFlagshipStoreChannel()) {
            goHome();
        } else {

            new Thread(new Runnable() {

                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    Logger.timeTraceInMain();
                    // 登录
                    doLogin(true);
                }

            }).start();
        }
    }

    /**
     * Opens the main page and then, based on the launching intent, a target page. skipAdSearching
     * chooses a jump delayed by delayMillis (1000 ms) over an immediate one. With extras,
     * key_page_type picks the target and is -1 when absent. Without extras, a non-root treecode is
     * jumped to; otherwise an advert page may replace the main page.
     */
    private void jumpToHome(boolean skipAdSearching) {

        Logger.timeTraceInMain();

        Intent intent = ResourceBase.getMainIntent(getApplicationContext());

        // Read once and used as the treecode target in both branches below.
        String key = getIntent().getStringExtra("key_treecode");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            int type = bundle.getInt("key_page_type", -1);

            // In each branch the main page is started before the target page is opened.
            if (skipAdSearching) {
                NaviEngine.doJumpForwardDelayFinish(activity, intent, delayMillis);
            } else {
                NaviEngine.doJumpForwardFinish(activity, intent);
            }

            switch (type) {

                // Type 0 opens the bridge web view by class name, with every extra copied into its
                // intent.
                case 0:
                    Intent webViewactityIntent = new Intent();
                    webViewactityIntent.setClassName(activity, "net.zenvotro.wincrm.winjsbridge.BridgewebViewActivity");
                    webViewactityIntent.putExtras(bundle);
                    activity.startActivity(webViewactityIntent);
                    break;
                // Type 1 checks key_treecode in the bundle and jumps with the same value read
                // earlier into key.
                case 1:
                    if (!TextUtils.isEmpty(bundle.getString("key_treecode"))) {
                        new NaviTreecodeJump(activity).doJump(key);
                    }
                    break;
                // Type 3 picks the order-detail class by channel, and the retail-dealer check
                // wins. A channel that matches neither gets only the main page.
                case 3:
                    Intent orderDetail = new Intent();
                    orderDetail.putExtras(bundle);
                    if (ChannelChecks.isRetailDealerChannel()) {
                        orderDetail.setClassName(activity, activity.getPackageName() + ".frame.activity.RetailDealerOrderInfoActivity");
                        NaviEngineBase.doJumpForward(activity, orderDetail);
                        break;
                    }
                    if (ChannelChecks.isRetailSalerChannel()) {
                        orderDetail.setClassName(activity, activity.getPackageName() + ".frame.fenvitra.activity.RetailDealerOrderInfoActivity");
                        NaviEngineBase.doJumpForward(activity, orderDetail);
                    }
                    break;
                // Type 6 loads the chat class by name. A class that cannot be found is printed and
                // skipped, and an empty chat user skips the jump.
                case 6:
                    String chatClassName = bundle.getString("key_chat_classname");
                    String chatUser = bundle.getString("toChatUsername");
                    try {
                        Class chatClass = Class.forName(chatClassName);
                        if (!TextUtils.isEmpty(chatUser)) {
                            Intent chatIntent = new Intent();
                            if (chatClass != null) {
                                chatIntent.setClassName(activity, chatClassName);
                            }
                            chatIntent.putExtras(bundle);
                            NaviEngine.doJumpForward(activity, chatIntent);//跳转到聊天页面
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }

        } else {

            String treecode = key;

            // A treecode equal to the root name counts as no target and falls to the advert
            // branch.
            if (treecode != null && (!ResourceBase.getRootName().equals(treecode))) {

                Logger.timeTraceInMain();

                if (skipAdSearching) {
                    NaviEngine.doJumpForwardDelayFinish(activity, intent, delayMillis);
                } else {
                    NaviEngine.doJumpForwardFinish(activity, intent);
                }

                String extend = getIntent().getStringExtra("key_extend_code");
                if (TextUtils.isEmpty(extend)) {
                    new NaviTreecodeJump(activity).doJump(treecode);
                } else {
                    // A non-empty key_extend_code is passed to the treecode jump in a bundle of
                    // its own.
                    Bundle jumpBundle = new Bundle();
                    jumpBundle.putString("key_extend_code", extend);
                    (new NaviTreecodeJump(activity)).setExtraBundle(jumpBundle).doJump(treecode);
                }

            } else {

                Logger.timeTraceInMain();

                // With an advert ready, the advert page is opened in place of the main page.
                // Without one, ads are fetched and any failure is only logged, so navigation still
                // goes ahead.
                boolean hasAdd = AdvertManager.getInstance().hasAdToShow();
                if (hasAdd) {

                    Logger.timeTraceInMain();

                    intent = new Intent(activity, AdvertActivity.class);

                    Logger.timeTraceInMain();

                } else {

                    Logger.timeTraceInMain();

                    try {
                        AdvertManager.getInstance().fetchAds(); // 下一次进入时，检查广告信息是否有变化
                        Logger.timeTraceInMain();
                    } catch (Exception ex) {
                        Logger.timeTraceError(ex);
                    }
                }
                // The same delayed-or-immediate choice applies to whichever intent was picked
                // above.
                if (skipAdSearching) {
                    NaviEngine.doJumpForwardDelayFinish(activity, intent, delayMillis);
                } else {
                    NaviEngine.doJumpForwardFinish(activity, intent);
                }
            }

        }

    }

}
