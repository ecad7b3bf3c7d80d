/*
 * Shows one mall exchange coupon in one of two modes, chosen once in onCreate: with an exchanged
 * CouponRecord it shows the exchange time, use time, shop and a barcode, and hides the point cost
 * and exchange button; with only a CouponRule it offers the exchange. The exchange runs onClick,
 * then MallGetCouponDialog (request 8410), then onActivityResult, then submitCoupon, then
 * doExchange, which calls ExchangeApi with this activity as the ResultCallback. On success the
 * button is hidden, the points are deducted locally and saved, and the barcode appears once the
 * dialog button is tapped. onDestroy releases the barcode bitmap and any pending scroll.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.component.libadapter.winscanner.WinScannerHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.p7xx.model.CouponRule;
import net.zenvotro.component.protocol.p7xx.model.CouponRecord;
import net.zenvotro.component.usermgr.UserInfoStore;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.MallBaseActivity;
import net.zenvotro.wincrm.frame.mall.api.ExchangeApi;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.wincrm.frame.mall.view.MallDetailTopImgsView;
import net.zenvotro.wincrm.frame.mall.view.MallGetCouponDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MallExCertiDetailActivity extends MallBaseActivity implements View.OnClickListener, ResultCallback<String> {

    /**
     * Used only to log a JSON parse failure in onSuccess.
     */
    private static final String TAG = MallExCertiDetailActivity.class.getSimpleName();

    /**
     * A string resource id used as a request code; onActivityResult has no branch for it, so
     * userInfo is read again on each exchange click.
     */
    private static final int LOGIN_REQUEST_CODE = R.string.login;

    private ScrollView scrollView;
    private MallDetailTopImgsView topImgsView;
    private TextView titleView;
    private TextView validTimeView;
    private TextView changeTimeView;
    private TextView useTimeView;
    private TextView useShopView;
    private TextView pointView;
    private WebView webView;
    private View barcodeLayout;
    private ImageView barcodeView;
    private View exchangeView;

    /**
     * Current user, refreshed on every exchange click; doExchange reads the customer id from it
     * and onSuccess lowers its available score.
     */
    private CustomerInfo userInfo;

    /**
     * The rule on display. Every bind and click dereferences it, so it must be non-null once
     * onCreate has read the intent.
     */
    private CouponRule exchangeRecord;
    /**
     * Non-null means the already-exchanged mode; initViews, bindData and onClick all branch on it.
     */
    private CouponRecord couponRecord;

    private Activity activity;
    /**
     * The latest barcode image, recycled in onDestroy.
     */
    private Bitmap barcodeBitmap;

    /**
     * Created only when showBarcode is asked to scroll; cleared in onDestroy so a pending scroll
     * cannot run on a destroyed screen.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_excerti_detail_layout);

        activity = this;

        // The record extra wins: if both extras are present, the rule is taken from the record and
        // "extra_excerti" is ignored.
        couponRecord = (CouponRecord) getIntent().getSerializableExtra("extra_excerti_record");
        if (couponRecord != null) {
            exchangeRecord = couponRecord.getRuleInfo();
        } else {
            exchangeRecord = (CouponRule) getIntent().getSerializableExtra("extra_excerti");
        }
        userInfo = UserManager.getInstance(this).getCurrentUser();

        // Order matters: initViews reads couponRecord, set above, and bindData writes to the views
        // that initViews looks up.
        initTitleBar();
        initViews();
        bindData();

        setPageInfoWithExtra("FC_EXCHANGE_DETAIL", null, null, getString(R.string.mall_exchange_detail));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The bitmap is null when no barcode was built; the isRecycled check skips a bitmap that
        // has already been freed.
        if (barcodeBitmap != null && !barcodeBitmap.isRecycled()) {
            barcodeBitmap.recycle();
        }

        topImgsView.release();

        // The handler stays null unless a delayed scroll was scheduled.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    private void initTitleBar() {
        TitleBarView titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        titleBarView.setTitle(getString(R.string.mall_exchange_detail));
        titleBarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(MallExCertiDetailActivity.this);
            }
        });
    }

    /**
     * The share click is wired in both modes, but the exchange click only in rule mode, since
     * record mode hides that button together with the point line.
     */
    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.mall_excerti_detial_scrollview);
        topImgsView = (MallDetailTopImgsView) findViewById(R.id.mall_excerti_detial_topimg_view);
        titleView = (TextView) findViewById(R.id.mall_excerti_detial_title_view);
        validTimeView = (TextView) findViewById(R.id.mall_excerti_detial_vtime_view);
        changeTimeView = (TextView) findViewById(R.id.mall_excerti_detial_changetime_view);
        useTimeView = (TextView) findViewById(R.id.mall_excerti_detial_usetime_view);
        useShopView = (TextView) findViewById(R.id.mall_excerti_detial_useshop_view);
        View lineView = findViewById(R.id.line_one);
        pointView = (TextView) findViewById(R.id.mall_excerti_detial_ponit_view);
        webView = (WebView) findViewById(R.id.mall_excerti_detial_view);

        barcodeLayout = findViewById(R.id.mall_excerti_detial_barcode_ll);
        barcodeView = (ImageView) findViewById(R.id.mall_excerti_detail_barcode_view);

        findViewById(R.id.mall_excerti_share_view).setOnClickListener(this);
        exchangeView = findViewById(R.id.mall_excerti_exchange_view);
        if (couponRecord != null) {
            lineView.setVisibility(View.GONE);
            pointView.setVisibility(View.GONE);
            exchangeView.setVisibility(View.GONE);
        } else {
            exchangeView.setOnClickListener(this);
        }
    }

    /**
     * The valid-time line always shows the same fixed string. The three record-only lines are made
     * visible only in record mode, and the barcode is drawn there without the delayed scroll.
     */
    private void bindData() {
        titleView.setText(exchangeRecord.getRuleName());
        validTimeView.setText(R.string.mall_exchange_active_time_no);

        if (couponRecord != null) {
            changeTimeView.setVisibility(View.VISIBLE);
            changeTimeView.setText(getString(R.string.mall_exchange_change_time, couponRecord.getCreateTime()));

            useTimeView.setVisibility(View.VISIBLE);
            useTimeView.setText(getString(R.string.mall_exchange_use_time, couponRecord.getUseTime()));

            useShopView.setVisibility(View.VISIBLE);
            useShopView.setText(getString(R.string.mall_exchange_use_shop, couponRecord.getShopInfo()));
        }

        pointView.setText(buildPointText());
        // Treats the rule description as HTML with no base URL.
        webView.loadDataWithBaseURL(null, exchangeRecord.getRuleDesc(), "text/html", "UTF-8", null);

        // With no image URL the top image view gets nothing.
        if (!TextUtils.isEmpty(exchangeRecord.getImageUrl())) {
            ArrayList<String> imgs = new ArrayList<String>();
            imgs.add(exchangeRecord.getImageUrl());
            topImgsView.setImages(imgs, appMode);
        }

        if (couponRecord != null) {
            showBarcode(couponRecord.getCouponCode(), false);
        }
    }

    /**
     * Colours just the point number inside the formatted text. Example: a need of 200 gives "200",
     * indexOf finds its first occurrence in the formatted string, and those three characters take
     * the price colour.
     */
    private CharSequence buildPointText() {
        String point = Long.toString(exchangeRecord.getNeedPoint());
        String prefix = getString(R.string.mall_exchange_point, point);
        SpannableString styledString = new SpannableString(prefix);
        int pointIndex = prefix.indexOf(point);
        styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mall_prod_detail_price_txtcolor)),
                pointIndex, pointIndex + point.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledString;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mall_excerti_share_view) {
            // The share event id depends on the mode; the shared content (rule name and image URL)
            // is the same in both.
            if (couponRecord != null) {
                WinStatUtils.addEvent(this, "FC_ML530_SHARE", getString(R.string.fc_ml530_share));
            } else {
                WinStatUtils.addEvent(this, "FC_EXCHANGE_DETAIL_SHARE",
                        getString(R.string.fc_exchange_detail_share));
            }
            MallApi.shareDownloadText(this, exchangeRecord.getRuleName(), exchangeRecord.getImageUrl());
        } else if (id == R.id.mall_excerti_exchange_view) {
            WinStatUtils.addEvent(this, "FC_EXCHANGE_DETAIL_EXCHANGE",
                    getString(R.string.fc_exchange_detail_exchange));
            // The user is read again here because a login may have happened since onCreate.
            userInfo = UserManager.getInstance(this).getCurrentUser();
            if (userInfo == null) {
                NaviEngine.doJumpToLogin(this, LOGIN_REQUEST_CODE);
            } else {
                // 可用积分足够兑换的时候才能弹出兑换码输入框
                if (exchangeRecord.getNeedPoint() > userInfo.getAvailableScore()) {
                    DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                    options.content = getString(R.string.mall_point_not_enough);
                    options.buttonText = getString(R.string.noticeuser_back);
                    DialogFactory.createOneButtonDialog(activity, options);
                } else {
                    // 8410 is the only request code handled in onActivityResult.
                    startActivityForResult(new Intent(this, MallGetCouponDialog.class), 8410);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 8410 is handled, and a result that carries no Intent is dropped whatever the
        // resultCode is.
        switch (requestCode) {
        case 8410:
            if (data != null) {
                String couponCode = data.getStringExtra("couponCode");
                submitCoupon(couponCode);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Checks run in order: an empty code prompts for input, then a rule status other than 1 blocks
     * the exchange; only when both pass is the request sent.
     */
    private void submitCoupon(String couponCode) {
        if (TextUtils.isEmpty(couponCode)) {
            ToastHelper.showMessage(activity, R.string.mall_excerti_input_coupon_code);
            return;
        }

        if (exchangeRecord.getStatus() != 1) {
            ToastHelper.showMessage(this, R.string.mall_excerti_cannot_change);
            return;
        }

        doExchange(couponCode);
    }

    /**
     * The progress dialog shown here is hidden by whichever callback answers. userInfo was checked
     * non-null by the click that opened the code dialog.
     */
    private void doExchange(String couponCode) {
        showProgressDialog(R.string.mall_product_processing);
        ExchangeApi.doExchange(this, userInfo.getCustomerId(), exchangeRecord.getExchangeSysNo(), couponCode, this);
    }

    /**
     * The UI work runs inside ForegroundTask.onForeground. The server message is preferred; if it
     * is empty, the fallback text is formatted with the current user's available score.
     */
    @Override
    public void onError(int errCode, final String errMsg, String ext) {
        new ForegroundTask() {
            @Override
            public void onForeground() {

                hideProgressDialog();

                String prompt = !TextUtils.isEmpty(errMsg) ? errMsg : getString(R.string.mall_exchange_fail, UserManager
                        .getInstance(activity).getCurrentUser().getAvailableScore());
                DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                options.title = getString(R.string.noticeuser_hint);
                options.content = prompt;
                options.buttonText = getString(R.string.register_btn_text_known);
                DialogFactory.createOneButtonDialog(activity, options);
            }
        }.start();
    }

    /**
     * extra must be JSON; its optional "message" overrides the default success text, and result is
     * the coupon code that becomes the barcode once the dialog button is tapped. If extra fails to
     * parse, the exception is only logged: the button stays visible and no points are deducted.
     */
    @Override
    public void onSuccess(final String result, final String extra) {
        new ForegroundTask() {
            @Override
            public void onForeground() {
                hideProgressDialog();
                try {
                    JSONObject object = new JSONObject(extra);
                    String message = null;
                    if (object.has("message")) {
                        message = object.getString("message");
                    }
                    exchangeView.setVisibility(View.GONE);
                    String toastMessage = TextUtils.isEmpty(message) ? getString(R.string.mall_exchange_succ) : message;
                    DialogFactory.OneButtonOptions options = new DialogFactory.OneButtonOptions();
                    options.title = getString(R.string.noticeuser_hint);
                    options.content = toastMessage;
                    options.buttonText = getString(R.string.register_btn_text_known);
                    options.onButtonClick = new Runnable() {
                        @Override
                        public void run() {
                            showBarcode(result, true);
                        }
                    };
                    DialogFactory.createOneButtonDialog(activity, options);

                    // Local deduction keeps the shown balance in step without a reload. Example:
                    // 1000 available minus a need of 300 leaves 700, which is stored and then
                    // broadcast as USER_INFO_CHANGED.
                    userInfo.setAvailableScore(userInfo.getAvailableScore() - (int) exchangeRecord.getNeedPoint());
                    UserInfoStore.storeUserInfo(MallExCertiDetailActivity.this,
                            CustomerInfo.toJsonArray(userInfo).toString());
                    MsgCenter.post(MsgType.USER_INFO_CHANGED);
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Division happens before the multiply: an appMode of 1080 gives 1080/3*2 = 720 and 720/3 =
     * 240 as the first two size arguments. An appMode of 1000 gives 333*2 = 666 and 222.
     */
    private void showBarcode(String code, boolean isDelayScroll) {
        int height = appMode / 3 * 2;
        barcodeBitmap = WinScannerHelper.createODBitmap(code, height, height / 3, Color.BLACK, Color.WHITE, true);
        if (barcodeBitmap != null) {
            barcodeView.setImageBitmap(barcodeBitmap);
        }
        // The barcode area is shown even when no bitmap was produced.
        barcodeLayout.setVisibility(View.VISIBLE);

        if (isDelayScroll) {
            // Each delayed call makes a new handler and stores it, so onDestroy clears only the
            // latest one. The 300 ms delay lets the newly shown barcode area lay out before
            // scrolling to the bottom.
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }, 300);

        }
    }
}
