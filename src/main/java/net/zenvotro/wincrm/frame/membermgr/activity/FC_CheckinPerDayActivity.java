/*
 * Shows the daily check-in page. The page holds the customer's round head picture, the
 * consecutive-day count, the points obtained and a rule text passed in by the caller. On creation
 * it builds a "year,month,day" string for the current GMT+8 day and compares it with the value
 * stored under the customer id. A match means today's check-in already happened, so the cached
 * "times" and "pntval" preferences are shown directly. Otherwise a CustomerQueryRequest is sent,
 * its result is posted to the handler, and onHandleMessage stores the date and the returned values
 * before refreshing the labels. The head image loads separately through an ImageLoader whose
 * listener redraws it as a circle.
 */
package net.zenvotro.wincrm.frame.membermgr.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.CustomerQueryRequest;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.BitmapUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FC_CheckinPerDayActivity extends ResourceDownloaderBaseActivity {

    private static final String TAG = FC_CheckinPerDayActivity.class
            .getSimpleName();
    private ImageView headImage;
    private TextView dayNumber;
    private TextView pointsText;
    private TextView ruleText;
    private ImageLoader imageLoader;

    /**
     * Queues a one-item URL list holding the current customer's head picture; nothing is loaded
     * when there is no user or the picture is null or empty. The bitmap arrives through whatever
     * listener the caller set on the loader, which is why onCreate sets imageCallback before
     * calling this.
     */
    static public void downloadHeadImage(Context context,
            ImageLoader imageLoader) {
        CustomerInfo current = UserManager.getUserInfo(context);
        if (current != null) {
            String headPic = current.getHeadPic();
            if (headPic != null && !headPic.equals("")) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(headPic);
                imageLoader.loadImages(list, (ImageSize) null, (DisplayImageOptions) null);
            }
        }
    }

    /**
     * Receives the loaded head picture; a null bitmap leaves the view unchanged, otherwise
     * BitmapUtils.toCircle reshapes it before display.
     */
    private ImageLoader.LoadListener imageCallback = new ImageLoader.LoadListener() {
        @Override
        public void onStateChanged(int newState) {
        }

        @Override
        public void onImageLoaded(int ret, String imageUrl, Bitmap bitmap) {
            if (bitmap != null) {
                headImage.setImageBitmap(BitmapUtils.toCircle(bitmap));
            }
        }
    };

    private void initViews() {

        headImage = (ImageView) findViewById(R.id.headImg);
        dayNumber = (TextView) findViewById(R.id.daynumber);
        pointsText = (TextView) findViewById(R.id.ovalue);
        ruleText = (TextView) findViewById(R.id.rule);
        Intent intent = getIntent();
        // The rule text comes only from the launching intent's "rule" extra.
        String rule = intent.getStringExtra("rule");
        ruleText.setText(rule);
    }

    private void initTitleBar() {
        TitleBarView titleBar = (TitleBarView) this.findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.mmbr_checkinperday));
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_CheckinPerDayActivity.this);
            }
        });
    }

    /**
     * Builds both labels from the preferences written by onHandleMessage, so it must run after
     * they are stored. The day label joins the current user's last name, the continuation text,
     * the stored count and the day unit; for a stored count of 3 the number shown between the two
     * texts is "3".
     */
    private void showCheckinInfo() {
        dayNumber.setText(
                userManager.getCurrentUser().getLastName()
                        + getResources()
                                .getString(R.string.mmbr_checkin_continuation)
                        + PreferenceStore
                                .getInt(this,
                                        "times")
                        + getResources().getString(R.string.mmbr_checkin_day));

        pointsText.setText(getResources().getString(R.string.mmbr_already_obtain)
                + PreferenceStore.getString(this, "pntval")
                + getResources().getString(R.string.mmbr_unit));
    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void onHandleMessage(Message msg) {
        dismissLoading();
        switch (msg.what) {

        // what is the request id that the listener in onCreate passed to obtainMessage, and arg1
        // carries the response error code, where 0 means success.
        case 126:
            if (msg.arg1 == 0) {
                if (msg.obj != null) {
                    try {
                        // Remember today's date under the customer id so the check-in is not sent again today
                        Time t = new Time("GMT+8");
                        t.setToNow();
                        int year = t.year;
                        int month = t.month;
                        int day = t.monthDay;
                        PreferenceStore
                                .putString(
                                        this,
                                        UserManager.getInstance(this)
                                                .getCurrentUser()
                                                .getCustomerId(), year + ","
                                                + month + "," + day);
                        // The response body must be JSON with an int "times" and a string
                        // "pntval"; a missing key throws JSONException, which is only logged.
                        JSONObject retJson = new JSONObject((String) msg.obj);
                        PreferenceStore
                                .putInt(this,
                                        "times",
                                        retJson.getInt("times"));
                        PreferenceStore
                                .putString(
                                        this,
                                        "pntval",
                                        retJson.getString("pntval"));
                        showCheckinInfo();
                    } catch (JSONException ex) {
                        Logger.timeTraceArgs(TAG, ex.getMessage());
                    }
                }
                DialogFactory.OneButtonOptions retry = new DialogFactory.OneButtonOptions();
                retry.message = getResources()
                        .getString(R.string.mmbr_checkin_success);
                DialogFactory.createOneButtonDialog(this, retry);
            } else if (msg.arg1 == 126001) {
                DialogFactory.OneButtonOptions retry = new DialogFactory.OneButtonOptions();
                retry.message = ErrorCodes.getErrorMessage(msg.arg1);
                DialogFactory.createOneButtonDialog(this, retry);
            } else if (msg.arg1 == 126002) {
                DialogFactory.OneButtonOptions retry = new DialogFactory.OneButtonOptions();
                retry.message = ErrorCodes.getErrorMessage(msg.arg1);
                DialogFactory.createOneButtonDialog(this, retry);
            }
        }
    }

    @Override
    protected void onContentReady() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wincrm_acvt_cmmn_checkin_perday_layout);

        initViews();
        initTitleBar();

        imageLoader = new ImageLoader(this);
        imageLoader.setListener(imageCallback);
        downloadHeadImage(this, imageLoader);

        autoLoad = false;

        // android.text.format.Time counts months from 0, and the key is built exactly as in
        // onHandleMessage; for the fifth day of the first month the string ends in ",0,5". Both
        // places must use the same zone and format, or the same-day check never matches.
        Time t = new Time("GMT+8");
        t.setToNow();
        int year = t.year;
        int month = t.month;
        int day = t.monthDay;

        String lastTime = year + "," + month + "," + day;
        String key = UserManager.getInstance(this).getCurrentUser()
                .getCustomerId();
        String time = PreferenceStore.getString(this, key);
        if (lastTime.equals(time)) {
            showCheckinInfo();
        } else {
            CustomerQueryRequest request = new CustomerQueryRequest(this,
                    UserManager.getInstance(this).getCurrentUser()
                            .getCustomerId());
            request.setListener(new BaseRequest.ProtocolListener() {
                @Override
                public void onProtocolResult(int reqId, ResponseParser response,
                        String voucher) {
                    // Forwards the result to the handler, so onHandleMessage runs with what set to
                    // the request id, arg1 to the error code and obj to the content string.
                    Message msg = handler.obtainMessage(reqId);
                    msg.arg1 = response.error;
                    msg.obj = response.content;
                    handler.sendMessage(msg);
                }
            });
            request.send(true);
            // Dialogs are enabled before the waiting dialog is shown, and dismissLoading at the
            // top of onHandleMessage closes it whatever the outcome.
            setDialogsEnabled(true);
            showWaitingDialog();
        }
    }

    @Override
    protected void startResourceLoad() {
        // Registers the page code together with the check-in title string as this page's
        // information.
        setPageInfoWithExtra("FC_3100", null, null,
                getString(R.string.mmbr_checkinperday));
    }
}
