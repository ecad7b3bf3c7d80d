/*
 * Runs a shake-to-claim coupon screen. While the coupon window is open, a shake swings the
 * background image and plays a sound, then asks the server for a coupon for the current customer
 * and shows the outcome in a reused dialog. refreshCouponState compares the resource's begin and
 * end times with now to pick not started, open or expired, and only the open state reacts to
 * shakes. The shaking flag blocks new shakes until a delayed reset after the response.
 * couponResultShown blocks them while a success dialog is open. The detector is created in
 * onResume and unregistered in onStop.
 */
package net.zenvotro.wincrm.winjsbridge;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.p7xx.UserIdRequest;
import net.zenvotro.component.protocol.p7xx.model.ButtonAction;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.widget.ShakeDetector;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.winjsbridge.library.BridgeWebView;
import net.zenvotro.wincrm.winjsbridge.library.DefaultHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 领券摇一摇
 * 
 */
public class RetailShakeCouponActivity extends ResourceDownloaderBaseActivity implements
        View.OnClickListener {

    private static final String TAG = RetailShakeCouponActivity.class.getSimpleName();

    /**
     * True from an accepted shake until scheduleShakeReset runs 2000 ms after the server answers,
     * and it blocks any further shake meanwhile.
     */
    private boolean shaking;
    private MediaPlayer soundPlayer;
    private final int shakeDelayMs = 2000;
    /**
     * Set to the request result, so only a successful result blocks shakes until the dialog is
     * closed by back, close or the use button.
     */
    private boolean couponResultShown;
    private Dialog resultDialog;
    private Vibrator vibrator;
    private ImageView shakeBgImage;
    private LinearLayout progressLayout;
    private Button useCouponButton;
    private TextView infoText;
    private ImageView couponDetailImage;
    private LinearLayout backgroundLayout;
    private BridgeWebView couponWebView;
    /**
     * One of the three state constants once refreshCouponState has run, and 0 before that.
     */
    private int couponState;
    /**
     * Set once currentResource was seen, and required for a shake to be accepted.
     */
    private boolean hasCouponData;
    private ImageLoader imageLoader;
    /**
     * False on the first refreshCouponState pass and true after it. The local background drawable
     * applies only on the first pass, and the remote image loads only on later passes such as
     * onRestart.
     */
    private boolean firstLoad;
    private String couponUrl;
    private String couponTreecode;
    /**
     * Cleared by loadCouponPage and set by onLoadStart. While it is true, lifting a finger on the
     * web view reloads couponUrl.
     */
    private boolean loadFailed;

    private final int stateUnbegin = 1;
    private final int stateSuccess = 2;
    private final int stateExpired = 3;

    private ShakeDetector shakeDetector = null;

    /**
     * CycleInterpolator(1) maps the 1000 ms run onto one sine cycle, so the view swings to -30°,
     * back through 0 to +30°, and returns to 0. The sound starts with the animation, and the
     * coupon request is sent only when it ends.
     */
    private void shakeView(View v) {
        CycleInterpolator cycle = new CycleInterpolator(1);
        RotateAnimation animation = new RotateAnimation(0, -30, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setInterpolator(cycle);
        animation.setAnimationListener(new Animation.AnimationListener() {
        	
            @Override
            public void onAnimationStart(Animation animation) {
                playShakeSound();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                requestCoupon();
            }
        });

        v.startAnimation(animation);
    }

    private void loadCouponPage(String url) {
        // Cleared before each load, so only a later onLoadStart marks the page for a
        // tap-to-reload.
        loadFailed = false;
        couponWebView.loadWithMode(2, url, this, false);
    }

    private void showCouponResult(ResponseParser parser, boolean result, String info) {

        // A failed result leaves this false, so the failure dialog never blocks the next shake.
        couponResultShown = result;
        if (!TextUtils.isEmpty(parser.content)) {
            boolean isRight = true;
            ButtonAction buttArea = null;
            try {

                // The response content must parse as JSON into a ButtonAction. Empty content, a
                // parse error or result false all fall back to the failure view.
                JSONObject jsonObject = new JSONObject(parser.content);
                buttArea = new ButtonAction(jsonObject);

            } catch (JSONException e) {
                isRight = false;
            }
            
            if (isRight) {
                if (!result) {
                    showFailedResult(info);
                } else {
                    // On success the coupon URL and tree code are kept for the tap-to-reload and
                    // the use button, and the embedded page replaces the detail image.
                    String url = buttArea.getUrl();
                    this.couponUrl = url;
                    this.couponTreecode = buttArea.getTreeCode();
                    loadCouponPage(url);
                    setInfoText(info);
                    useCouponButton.setVisibility(View.VISIBLE);
                    useCouponButton.setText(buttArea.getButton());
                    couponDetailImage.setVisibility(View.GONE);
                    couponWebView.setVisibility(View.VISIBLE);
                }
            } else {
                showFailedResult(info);
            }
        } else {
            showFailedResult(info);
        }
    }

    private void showFailedResult(String info) {
        useCouponButton.setVisibility(View.GONE);
        setInfoText(info);
        couponDetailImage.setVisibility(View.VISIBLE);
        couponDetailImage.setImageResource(R.drawable.fenvitra_shake_coupon_info_failed);
        couponWebView.setVisibility(View.GONE);
    }

    
    /**
     * 代替onCreate事件入口
     */
    private void initViews(){
        setContentView(R.layout.fenvitra_acvt_coupon_shake_layout);
        vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        shakeBgImage = (ImageView) findViewById(R.id.shakeBg);
        progressLayout = (LinearLayout) findViewById(R.id.shakeProgressLL);
        backgroundLayout = (LinearLayout) findViewById(R.id.sharkeBgLL);

        // The dialog is built once and reused for every result, and its views are looked up inside
        // the dialog rather than the activity layout.
        resultDialog = new Dialog(activity, R.style.edit_AlertDialog_style);
        resultDialog.setContentView(R.layout.wgt_coupon_result_dialog_layout);
        Button closeBT = (Button) resultDialog.findViewById(R.id.btn_close);
        closeBT.setOnClickListener(this);
        useCouponButton = (Button) resultDialog.findViewById(R.id.use_couponBT);
        useCouponButton.setOnClickListener(this);
        infoText = (TextView) resultDialog.findViewById(R.id.shakeBgInfoTV);
        couponDetailImage = (ImageView) resultDialog.findViewById(R.id.couponDetailIV);
        couponWebView = (BridgeWebView) resultDialog.findViewById(R.id.webView);
        couponWebView.setLoadStateListener(webLoadListener);
        couponWebView.setDefaultHandler(new DefaultHandler());
        imageLoader = ImageLoader.getInstance();

        resultDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back clears the gate, then returns false so the dialog still cancels
                    // normally.
                    resetCouponShown();
                    break;
                default:
                    break;
                }
                return false;
            }
        });
    }
    
    /**
     * 显示领券结果对话框
     */
    private void showResultDialog(){

        try {
            // Any exception while showing or positioning the dialog is only logged. The y offset
            // of 30 moves the dialog from its default position.
            resultDialog.show();
            resultDialog.setCanceledOnTouchOutside(false);
            Window window = resultDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setWindowAnimations(R.style.dialog_enter_style);
            params.x = 0;
            params.y = 30;// 调整显示位置
            resultDialog.onWindowAttributesChanged(params);
            
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
    
    /**
     * 注册摇一摇监听
     */
    private void registerShakeListener() {
        // A new detector is made on every resume, and the one made on an earlier resume is
        // unregistered in onStop.
        shakeDetector = new ShakeDetector(AppContext.getContext());
        shakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {

            @Override
            public void onShake() {
                switch (couponState) {
                case stateSuccess:
                    // All three gates must pass: no shake in progress, no success dialog open, and
                    // resource data seen. The title text, when present, is sent as a statistics
                    // event.
                    if (!shaking && !couponResultShown && hasCouponData) {
                        shaking = true;
                        dismissResultDialog();
                        startShakeAnimation();
                        if (currentResource != null) {
                            PageLayout d = currentResource.getTitle();
                            if (d != null) {
                                String param = d.getText();
                                if (!TextUtils.isEmpty(param)) {
                                    WinStatUtils.addEvent(activity, currentResource.getFc(),
                                            param);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        });

    }
    
    private void setShakeBackground(int drawableId) {
        if (!firstLoad) {
            backgroundLayout.setBackgroundResource(drawableId);
        }
    }
 
    /**
     * 显示领取券操作中图片并请求领券结果
     */
    private void requestCoupon() {

        CustomerInfo customer = userManager.getCustomerInfo();
        // A missing customer sends a null id.
        String customerId = (customer == null) ? null : customer.getCustomerId();
        progressLayout.setVisibility(View.VISIBLE);
        UserIdRequest userIdRequest = new UserIdRequest(activity, customerId);
        userIdRequest.setListener(new ProtocolListener() {
            @Override
            public void onProtocolResult(int action, final ResponseParser parser, String message) {
                // The callback vibrates, maps the error code to a message, then moves the view
                // changes onto the UI thread.
                vibrateDevice();  
                final String info = ErrorCodes.getErrorMessage(parser.error);
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        switch (parser.error) {
                        // Codes 0 and 766102 are both shown as success, and every other code is
                        // shown as a failure.
                        case 0:
                            showCouponResult(parser, true, info);
                            break;
                        case 766102:
                            showCouponResult(parser, true, info);
                            break;
                        default:
                            showCouponResult(parser, false, info);
                            break;
                          
                        }
                     
                        progressLayout.setVisibility(View.INVISIBLE);
                        showResultDialog();

                    }
                });
                // Scheduled from the callback thread, independently of the posted UI work.
                scheduleShakeReset();
            }
        });
        userIdRequest.send(true);
    }

    private void dismissResultDialog() {
        resultDialog.cancel();
    }

    private void scheduleShakeReset() {
    	Handler handler = UtilsThread.getQueueHandler();
    	
    	handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cancels vibration only if shaking was already false, then clears shaking so the
                // next shake is accepted.
                if (!shaking) {
                    vibrator.cancel();
                }
                shaking = false;
            }
        }, shakeDelayMs);

    }

    private BridgeWebView.LoadStateListener webLoadListener = new BridgeWebView.LoadStateListener() {
        
        @Override
        public void onTouch(MotionEvent ev) {
            if (loadFailed && ev.getAction() == MotionEvent.ACTION_UP) {
                if (!TextUtils.isEmpty(couponUrl)) {
                    loadCouponPage(couponUrl);
                }
            }
        }
        
        @Override
        public void onLoadStart() {
            loadFailed = true;
            Logger.traceArgs(TAG, "loadStateError404= " + TimeUtils.getCurrentTime());
        }
    };

    private void startShakeAnimation() {
        shakeView(shakeBgImage);
    }

    private void playShakeSound() {
        // The previous player is stopped and released only while it is still playing, and a new
        // player is created for every shake.
        if (soundPlayer != null) {
            if (soundPlayer.isPlaying() == true) {
                soundPlayer.stop();
                soundPlayer.release();
            }
        }

        soundPlayer = MediaPlayer.create(RetailShakeCouponActivity.this, R.raw.awe);
        soundPlayer.setLooping(false);
        soundPlayer.start();
    }

    private void vibrateDevice() {
        final long VIBRATOR_DURATION = 1000;
        vibrator.vibrate(VIBRATOR_DURATION);
    }

    private void setInfoText(String info) {
        infoText.setText(info);
    }

    private void resetCouponShown() {
        if (couponResultShown) {
            couponResultShown = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.use_couponBT:
            // The use button navigates only when the success response carried a tree code. Both
            // buttons clear the gate and dismiss the dialog.
            if (!TextUtils.isEmpty(couponTreecode)) {
                NaviTreecodeJump.doJump(activity, null, couponTreecode);
            }
            resetCouponShown();
            dismissResultDialog();
            break;
        case R.id.btn_close:
            resetCouponShown();
            dismissResultDialog();
            break;
        default:
            break;
        }
    }

    /**
     * 判断券状态
     */
    private void refreshCouponState() {

        if (currentResource != null) {
            hasCouponData = true;
            // Resource fields are read as the begin time, the end time, a default image, the image
            // for the open state and the image for the expired state. Both times use the
            // "yyyy-MM-dd HH:mm:ss" format.
            String fc = currentResource.getDetail().getResDesc();
            String endTime = currentResource.getDetail().getSapCode();
            String imgURL = currentResource.getDetail().getResUrl();
            String activeImg = currentResource.getDetail().getResSubUrl();
            String lastedImg = currentResource.getDetail().getShow();
            // Time left until the begin and the end: positive while still ahead.
            long now = System.currentTimeMillis();
            // Both differences are in milliseconds. For example, begin 10:00, end 12:00 and now
            // 11:00 give -1 h and +1 h, which selects stateSuccess.
            long beginSecs = TimeUtils.toMillis(TimeUtils.parseDate(fc, "yyyy-MM-dd HH:mm:ss")) - now;
            long endSecs = TimeUtils.toMillis(TimeUtils.parseDate(endTime, "yyyy-MM-dd HH:mm:ss")) - now;

            // The checks run in order and later ones override earlier ones, so a begin still ahead
            // with an end already past ends as expired.
            if (beginSecs > 0) {
                couponState = stateUnbegin;
            }

            if (beginSecs <= 0 && endSecs >= 0) {
                couponState = stateSuccess;
            }

            if (endSecs < 0) {
                couponState = stateExpired;
            }

            switch (couponState) {
            case stateUnbegin:
                setShakeBackground(R.drawable.fenvitra_img_shake_unbegin);
                break;
            case stateSuccess:
                // The open state sets the shake image itself rather than the layout background,
                // and chooses the active-state remote image.
                shakeBgImage.setImageResource(R.drawable.fenvitra_img_shake_success);
                imgURL = activeImg;
                break;
            case stateExpired:
                setShakeBackground(R.drawable.fenvitra_img_shake_lasted);
                imgURL = lastedImg;
                break;
            default:
                imgURL = null;
                break;
            }
            // The remote image loads only on passes after the first, and only when the chosen URL
            // is non-empty.
            if (!TextUtils.isEmpty(imgURL) && firstLoad) {
                imageLoader.loadImage(imgURL, imageLoadListener);
            }
            firstLoad = true;
        }
    }

    com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            // When a remote image arrives, the shake image stays visible only in the open state,
            // and the bitmap becomes the layout background.
            switch (couponState) {
            case stateSuccess:
                shakeBgImage.setVisibility(View.VISIBLE);
                break;
            default:
                shakeBgImage.setVisibility(View.GONE);
                break;

            }
            @SuppressWarnings("deprecation")
            BitmapDrawable bm = new BitmapDrawable(getResources(), loadedImage);
            backgroundLayout.setBackgroundDrawable(bm);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {

        }

    };

    @Override
    public void onSuccess() {

    }

    @Override
    protected void handleResourceResult(int result, TreeItem treeItem) {
        super.handleResourceResult(result, treeItem);
        // Only adds a timestamp log after the base class has handled the download result.
        Logger.traceArgs(TAG, "onResourceDownloadFinish= " + System.currentTimeMillis());
    }

    @Override
    protected void onContentReady() {
        // Resource content arriving from the base class starts the first state evaluation.
        refreshCouponState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and the dialog exist before any content reaches refreshCouponState, which touches
        // them.
        initViews();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-evaluates the state, so returning after the begin or end time has passed updates the
        // screen and loads the remote image.
        refreshCouponState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerShakeListener();
        // Both gates reset on every resume, so a gate left set when the screen was paused is
        // cleared.
        shaking = false;
        couponResultShown = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The detector is non-null only after a resume, and stops listening while the screen is
        // hidden.
        if (shakeDetector != null) {
            shakeDetector.unregister();
        }

    }
}
