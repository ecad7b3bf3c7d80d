/*
 * Shows a member's station check-in progress, scans a station code, reports it to the server and
 * plays a slide-out sequence once four stations are done. onCreate parks the car and brand layouts
 * one screen width off the left edge, looks up the user id and draws the progress image from the
 * local database. A scan returns through onActivityResult, which sends a SignRegistration request.
 * The listener parses the reply, updates the local row and posts message 1 to CheckinHandler.
 * Every UI change runs through that handler by message number: 1 redraws progress, 2 and 3 chain
 * the car and brand animations, and 4 to 8 show toasts.
 */
package net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.SignRegistration;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.libadapter.settings.AdapterSettings;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.db.MemberDbManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_Scan_CheckinActivity extends WinStatBaseActivity {

    /**
     * Log tag used when a reply can't be parsed and when the row update count is logged.
     */
    private final static String TAG = FC_Scan_CheckinActivity.class.getSimpleName();
    private Context context;
    private RelativeLayout attendanceLayout;
    private Activity activity;
    private Button searchButton;
    private RelativeLayout carLayout;
    private RelativeLayout brandLayout;
    /**
     * Set from the scanned code before the request is sent, then read in handleResultJson to
     * choose the row to mark, because the reply code is the only part of the answer used.
     */
    private String stationId;
    /**
     * Resolved once in onCreate; filters both the progress count query and the success update, so
     * both use the same user.
     */
    private String userId;
    private ImageView signImage;
    /**
     * Holds the most recently decoded progress image; each showSignImage call replaces it, and
     * onDestroy recycles the last one.
     */
    private Bitmap signBitmap = null;
    private Handler handler;
    /**
     * Screen width in pixels: a negative margin of this size parks the car and brand layouts
     * off-screen, and the animations translate by it.
     */
    private float carOffset;

    /**
     * Runs when the check-in request finishes. Error 0 means a reply arrived: parseResult runs
     * first, so any database update is done before message 1 recounts the rows and redraws the
     * image. Any other error is boxed into msg.obj for message 8.
     */
    BaseRequest.ProtocolListener protocolListener = new BaseRequest.ProtocolListener() {
        @Override
        public void onProtocolResult(int id, ResponseParser parser, String extra) {
            if (parser.error == 0) {
                parseResult(parser.content);
                // 更新数据成功
                handler.sendEmptyMessage(1);
            } else {
                handler.sendMessage(handler.obtainMessage(8, parser.error));
            }
        }
    };

    /**
     * Builds the scanner settings and opens the scanner with request code 1, the code
     * onActivityResult checks.
     */
    View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 2D二维码
            WinStatUtils.addEvent(context, "FC_SCAN_SCAN_TWO_2D", getString(R.string.FC_SCAN_SCAN_TWO_2D));
            // 2D_start
            AdapterSettings adapterSettings = new AdapterSettings();
            adapterSettings.appName = "";
            adapterSettings.debug = true;
            adapterSettings.enabled = true;
            adapterSettings.logEnabled = false;
            adapterSettings.sandbox = false;
            adapterSettings.appId = getString(R.string.mmbr_audimmbrinfo_nature);
            adapterSettings.channels = new ArrayList<>();

            // debug is set true just above, so this branch always runs: retail seller, retail
            // dealer and simple-scan channels get the short one-dimensional code list, and all
            // others get the full list.
            if (adapterSettings.debug) {
                if (ChannelChecks.isRetailSaler() || ChannelChecks.isRetailDealer() || ChannelChecks.isSimpleScanChannel()) {
                    adapterSettings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES_SIMPLE);
                } else {
                    adapterSettings.channels.addAll(WinScannerHelper.ONE_D_CODE_TYPES);
                }
            }

            // enabled is also set true above, so QR types are always appended after the
            // one-dimensional types.
            if (adapterSettings.enabled) {
                adapterSettings.channels.addAll(WinScannerHelper.QR_CODE_TYPES);
            }

            Intent intent = WinScannerHelper.getIntent(activity, adapterSettings, 3);
            // getIntent may return null, and then nothing opens and no result comes back.
            if (null != intent) {
                NaviEngine.doJumpForwardWithResult(activity, intent, 1);
            }
            // 2D_end
        }
    };

    /**
     * Counts 0 to 3 each pick their own drawable; 4 and above share one image through cases 4 to 6
     * and default.
     */
    private void showSignImage(int checkinCount) {
        switch (checkinCount) {
            case 0:
                signBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.wincrm_img_mmbr_signatures0);
                break;
            case 1:
                signBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.wincrm_img_mmbr_signatures1);
                break;
            case 2:
                signBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.wincrm_img_mmbr_signatures2);
                break;
            case 3:
                signBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.wincrm_img_mmbr_signatures3);
                break;
            case 4:
                signBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.wincrm_img_mmbr_signatures6);
                break;
            case 5:
                signBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.wincrm_img_mmbr_signatures6);
                break;
            case 6:
                signBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.wincrm_img_mmbr_signatures6);
                break;
            default:
                signBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.wincrm_img_mmbr_signatures6);
                break;
        }

        signImage.setImageBitmap(signBitmap);

        // This runs both from onCreate and after each successful reply, so reopening the screen
        // with four or more rows disables scanning again and replays the finish sequence.
        if (checkinCount >= 4) {
            searchButton.setEnabled(false);
            //判断是否通了4个场地
            playFinishAnimation();
        }
    }

    // 查询场地打卡数量
    private int getCheckinCount() {
        // Counts this user's rows whose signin_status is "2", the value handleResultJson writes on
        // success. For example, rows with statuses "2", "1" and "2" give 2.
        int checkinCount = 0;
        Cursor a3UserDateIdCursor = MemberDbManager.getInstance().
                query("AudiA3_signin", null,
                        "user_id=?",
                        new String[]{userId}, null, null);

        // A null cursor leaves the count at 0. On an empty cursor, moveToFirst leaves isAfterLast
        // true, so the loop body never runs.
        if (a3UserDateIdCursor != null) {
            a3UserDateIdCursor.moveToFirst();
            while (!a3UserDateIdCursor.isAfterLast()) {
                if (a3UserDateIdCursor.getString(a3UserDateIdCursor.
                        getColumnIndex("signin_status")).equals("2")) {
                    checkinCount = checkinCount + 1;
                }
                a3UserDateIdCursor.moveToNext();
            }
            a3UserDateIdCursor.close();
        }
        return checkinCount;
    }

    /**
     * The network check comes first, so with no network the toast for message 7 shows after any
     * result, even a cancelled scan, and nothing is sent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 仅在有网络时提交签到
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(context);
        if (isNetworkAvailable) {
            // 支持2D键值扫描
            if (requestCode == 1 && resultCode != RESULT_CANCELED) {
                if (resultCode == 2) {
                    // 手动输入
                    WinStatUtils.addEvent(context, "FC_SCAN_INPUT_NAME", getString(R.string.FC_SCAN_INPUT_NAME));
                }
                if (data != null) {
                    // The "content" extra is used both as the station id and as the code sent, so
                    // stationId must be set here before the reply comes back.
                    String barCode = (String) data.getExtras().get("content");
                    // 场地ID
                    stationId = barCode;
                    // 签到
                    SignRegistration signRegistration = new SignRegistration(context, userId, stationId, barCode);
                    // 调用协议
                    signRegistration.setListener(protocolListener);
                    // The reply comes back through protocolListener, not here.
                    signRegistration.send(true);
                }
            }
        } else {
            // 提示网络异常
            handler.sendEmptyMessage(7);
        }
    }

    /**
     * Holds the activity only weakly, so delayed animation messages don't keep a closed screen
     * alive. Messages that arrive after it has been collected are dropped.
     */
    private static class CheckinHandler extends Handler {
        private final WeakReference<FC_Scan_CheckinActivity> mActivity;


        public CheckinHandler(FC_Scan_CheckinActivity activity) {
            mActivity = new WeakReference<FC_Scan_CheckinActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FC_Scan_CheckinActivity activity = mActivity.get();
            if (activity != null) {
                super.handleMessage(msg);

                switch (msg.what) {
                    // 查询已经打卡的数量  并显示动画
                    case 1:
                        int checkinCount = activity.getCheckinCount();
                        activity.showSignImage(checkinCount);
                        break;
                    case 2:
                        activity.showCarAnimation();
                        break;
                    case 3:
                        activity.showBrandAnimation();
                        break;
                    case 4:
                        ToastHelper.showMessage(activity.context, activity.getString(R.string.winscanner_checkinalreardy));
                        break;
                    case 5:
                        ToastHelper.showMessage(activity.context, activity.getString(R.string.winscanner_checkinnoexist));
                        break;
                    case 6:
                        ToastHelper.showMessage(activity.context, activity.getString(R.string.winscanner_checkinplacenoexist));
                        break;
                    case 7:
                        ToastHelper.showMessage(activity.context, activity.getString(R.string.network_failure_promote));
                        break;
                    case 8:
                        // msg.obj holds parser.error boxed as an Integer, so toString gives its
                        // decimal text for the ErrorCodes lookup.
                        ToastHelper.showMessage(activity.context, ErrorCodes.getErrorMessage(msg.obj.toString()));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The order matters: the handler and layouts must exist before showSignImage, which may start
     * the finish animation, and userId must be set before getCheckinCount, which filters on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_audia3_listview_layout);
        this.context = this;
        this.activity = this;
        this.carOffset = ScreenUtils.getScreenWidth(this);
        // Screen height, used only to set the car's top margin below.
        float carPadding = ScreenUtils.getScreenHeight(this);
        this.handler = new CheckinHandler(this);
        // A3_Enter
        setPageInfoWithExtra("FC_SCAN_CHECKIN_Enter", null, null,
                getString(R.string.FC_SCAN_CHECKIN_Enter));
        this.attendanceLayout = (RelativeLayout) findViewById(R.id.relativea3content);
        /*************************************************************调整签到车动画************************************************************/
        this.carLayout = (RelativeLayout) findViewById(R.id.relativecar);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // The car layout fills the screen but sits one full width to the left, so it is off-screen
        // until showCarAnimation moves it.
        layoutParams.setMargins((int) -carOffset, 0, 0, 0);

        this.carLayout.setLayoutParams(layoutParams);

        ImageView signCar = (ImageView) findViewById(R.id.car);

        RelativeLayout.LayoutParams carLayoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        // Places the car at three fifths of the screen height; for example, a 1920 px tall screen
        // gives a top margin of 1152.
        carLayoutParams.setMargins(0, (int) ((carPadding / 5) * 3), 0, 0);

        signCar.setLayoutParams(carLayoutParams);

        /*************************************************************调整签到车动画************************************************************/

        this.brandLayout = (RelativeLayout) findViewById(R.id.relativebrand);
        // One screen width wide and parked one width to the left, so translating by carOffset
        // brings it exactly to x = 0.
        RelativeLayout.LayoutParams brandlayoutParams = new RelativeLayout.LayoutParams((int) carOffset,
                ViewGroup.LayoutParams.MATCH_PARENT);
        brandlayoutParams.setMargins((int) -carOffset, 0, 0, 0);
        this.brandLayout.setLayoutParams(brandlayoutParams);

        // 获取user_id
        userId = queryUserId();
        // 介绍页扫描按钮
        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setOnClickListener(scanClickListener);
        //更新打卡数量
        signImage = (ImageView) findViewById(R.id.img_sign);

        // 启用扫码按钮
        searchButton.setEnabled(true);

        int checkinCount = getCheckinCount();
        showSignImage(checkinCount);

        initTitleBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (signBitmap != null && !signBitmap.isRecycled()) {
            signBitmap.recycle();
        }
        // A3_EXIT
        setPageInfoWithExtra("FC_SCAN_CHECKIN_EXIT", null, null,
                getString(R.string.FC_SCAN_CHECKIN_EXIT));
    }

    /**
     * The title uses the same string resource as the scanner appId, and the back control only
     * finishes this screen.
     */
    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView) this
                .findViewById(R.id.title_bar);
        titleBarView.setBackTitle("");
        titleBarView.setTitle(getString(R.string.mmbr_audimmbrinfo_nature));
        titleBarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private String queryUserId() {
        String telepnoneNumber = PreferenceStore.getString(context,
                "usernumber");
        // only the login-type page (FC_2132) stores the number; without it no row matches
        if (telepnoneNumber == null) {
            telepnoneNumber = "";
        }
        // Returned as is when the cursor is null or empty, so the count and update queries then
        // run with this id.
        String user_id = "20001";
        Cursor a3UserDateIdCursor = MemberDbManager.getInstance().
                query("AudiA3_User", null,
                        "mobile_number=?",
                        new String[]{telepnoneNumber}, null, null);
        // If several rows share the number, only the first row's user_id is used.
        if (a3UserDateIdCursor != null && a3UserDateIdCursor.getCount() != 0) {
            a3UserDateIdCursor.moveToFirst();
            user_id = a3UserDateIdCursor.getString(a3UserDateIdCursor.
                    getColumnIndex("user_id"));
        }
        if (a3UserDateIdCursor != null) {
            a3UserDateIdCursor.close();
        }
        return user_id;
    }

    // 签到完成后移出签到内容并开始车辆动画
    public void playFinishAnimation() {
        // Slides the attendance content one screen width right over 2000 ms and keeps it there.
        // Message 2 fires at 1500 ms, so the car starts before this slide ends.
        TranslateAnimation slideAttendance = new TranslateAnimation(0.1f, carOffset, 0.1f, 0.1f);
        slideAttendance.setDuration(2000);
        slideAttendance.setFillAfter(true);
        attendanceLayout.startAnimation(slideAttendance);
        handler.sendEmptyMessageDelayed(2, 1500);
    }

    /**
     * A JSON error is only logged, and the listener still posts message 1 afterwards, so progress
     * is simply redrawn unchanged.
     */
    public void parseResult(String result) {
        try {
            JSONObject resultObj = new JSONObject(result);
            handleResultJson(resultObj);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * The code is read through toString, so a numeric 1 and a string "1" both match. A missing or
     * unknown code matches no branch, and nothing is posted or updated.
     */
    public void handleResultJson(JSONObject resultObj) throws JSONException {
        String resultCode = null;
        if (resultObj.has("code")) {
            resultCode = resultObj.get("code").toString();
        }

        if ("2".equals(resultCode)) {
            // 已经打卡
            handler.sendEmptyMessage(4);
        } else if ("0".equals(resultCode)) {
            // 客户不存在
            handler.sendEmptyMessage(5);
        } else if ("-1".equals(resultCode)) {
            // 场地不存在
            handler.sendEmptyMessage(6);
        } else if ("1".equals(resultCode)) {
            // 签到成功
            int checkinAlreadyRemindDelay = 200;
            // The toast for message 4 is posted 200 ms later; the row update below runs at once,
            // before message 1 from the listener recounts.
            handler.sendEmptyMessageDelayed(4, checkinAlreadyRemindDelay);
            // 成功 更新本地数据库中的签到状态
            String signinStationId = stationId;
            MemberDbManager dbMgr = MemberDbManager.getInstance();
            ContentValues cv = new ContentValues();
            // 签到成功
            cv.put("signin_status", "2");
            // Only the row matching both the scanned station and the user is marked. If none
            // exists, the update count is 0, the log shows it, and progress stays the same.
            int update = dbMgr.update("AudiA3_signin", cv,
                    "signin_station_id=? and user_id=?",
                    signinStationId, userId);

            Logger.timeTraceArgs(TAG, "update" + update);
        }
    }

    // 隐藏签到内容并显示车辆动画
    public void showCarAnimation() {
        // The car layout starts at minus one width and moves two widths, ending at plus one width,
        // which is fully off the right edge. It is then hidden when the animation ends.
        attendanceLayout.setVisibility(View.GONE);

        TranslateAnimation showCar = new TranslateAnimation(0.1f, carOffset * 2, 0.1f, 0.1f);
        showCar.setDuration(1700);
        showCar.setFillAfter(true);
        showCar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                carLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        carLayout.startAnimation(showCar);
        // Starts the brand slide 200 ms after the car starts moving, so the two overlap.
        handler.sendEmptyMessageDelayed(3, 200);
    }

    // 显示品牌动画
    public void showBrandAnimation() {

        TranslateAnimation showBrand = new TranslateAnimation(0.1f, carOffset, 0.1f, 0.1f);
        showBrand.setDuration(1800);
        showBrand.setFillAfter(true);
        // The layout is made visible right after the animation starts; fillAfter keeps it at x = 0
        // once the slide ends.
        brandLayout.startAnimation(showBrand);
        brandLayout.setVisibility(View.VISIBLE);
    }
}
