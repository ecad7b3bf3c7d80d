/*
 * Drives the mall checkout screen. It parses an order passed in the launching intent, shows its
 * products, receiver and prices, and lets the user choose delivery or self-pickup, a shipping
 * method, a payment method, an invoice and a coupon before submitting. Picking an address or a
 * shipping method queries the server through shipFeeCallback, which replaces the ship or pay list.
 * A new pay list also triggers a price query, whose result reaches showPrices through
 * MessageHandler. Submitting runs createOrder; createOrderCallback then submits the cart request
 * and starts the payment flow matching the selected pay method's system number. Sub-screens return
 * their picks through onActivityResult, keyed by request code, and one shared progress dialog
 * covers each network round trip.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.component.protocol.datamodle.AddressBook;
import net.zenvotro.component.protocol.datamodle.Coupon;
import net.zenvotro.component.protocol.datamodle.OrderInfo;
import net.zenvotro.component.protocol.datamodle.PayInfo;
import net.zenvotro.component.protocol.datamodle.PayShippingTypes;
import net.zenvotro.component.protocol.datamodle.ProdInfo;
import net.zenvotro.component.protocol.datamodle.ShipInfo;
import net.zenvotro.component.protocol.p7xx.model.ContactInfo;
import net.zenvotro.component.protocol.p7xx.model.OrderDetail;
import net.zenvotro.component.protocol.p7xx.model.PayOrderResponse;
import net.zenvotro.component.protocol.p7xx.model.ProductSection;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.ItemView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.libadapter.winunionpay.WinUnionPayHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.pay.result.PayResultListener;
import net.zenvotro.winbase.pay.tag.PayTag;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.wincrm.frame.mall.api.PaymentHelper;
import net.zenvotro.winbase.util.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the store, receiver, submit, payment, invoice, coupon and
 * shipping rows, which onClick tells apart by view id.
 */
public class MallOrderPurchaseActivity extends ResourceDownloaderBaseActivity implements View.OnClickListener {

    private static final String TAG = MallOrderPurchaseActivity.class.getSimpleName();

    /**
     * Set to this in onCreate before initViews, because initData's call to filterPayMethods
     * already uses it as the Context.
     */
    private Activity activity;
    private ItemView billItem;
    /**
     * Created in addProductViews before any image load starts, so imageLoadListener finds it
     * non-null when a bitmap arrives.
     */
    private LruCache<String, Bitmap> imageCache;
    private TextView couponPriceView;
    private LinearLayout prodLayout;
    private ImageLoader imageLoader;
    private TextView addressView;
    /**
     * Replaced first from the parsed order and later from the server; filterPayMethods edits it in
     * place, so the pay dialog's indices refer to the filtered list.
     */
    private List<PayInfo> payList;
    private ItemView payItem;
    private List<ShipInfo> shipList;
    private EditText noteEdit;
    private TextView nameView;
    /**
     * Stays null until the user picks an entry in the pay dialog, and is reset whenever a shipping
     * method is chosen or a new pay list arrives.
     */
    private PayInfo selectedPay;
    /**
     * Starts from the parsed order and becomes null when shipFeeCallback receives a new shipping
     * list, which forces the user to choose again.
     */
    private ShipInfo selectedShip;
    private TextView orderAddressView;
    private AddressBook address;
    private ItemView couponItem;
    private ProgressDialog progressDialog;
    private OrderInfo orderData;
    private String orderJson;
    private TextView phoneView;
    private ItemView postItem;
    private TextView shipPriceView;
    /**
     * Filled by createOrderCallback from the server response, then read by submitPayment and the
     * payment helpers.
     */
    private PayOrderResponse payParams;
    private TextView pointView;
    /**
     * 0 means delivery and 1 means self-pickup; in mode 1, createOrder accepts a null address.
     */
    private int deliveryMode = 0;
    private Coupon selectedCoupon;
    /**
     * Together with couponPosition, this is handed back to the coupon screen so it reopens with
     * the previous choice.
     */
    private boolean couponChecked = false;
    /**
     * -1 makes setSingleChoiceItems show no checked entry, so the dialog opens with nothing
     * preselected.
     */
    private int payIndex = -1;
    /**
     * Besides preselecting the dialog entry, this lets showShipDialog tell a real change of
     * shipping method from picking the same entry again.
     */
    private int shipIndex = -1;
    /**
     * Sent as the prepay id in createOrder; it keeps "0" until the invoice screen returns a
     * non-empty number.
     */
    private String billSysNo = "0";
    private int couponPosition = -1;
    /**
     * Set to true by filterPayMethods when the package is found; nothing in this class sets it
     * back to false.
     */
    private boolean alipayInstalled = false;
    private boolean weixinInstalled = false;
    /**
     * Temporary index used only inside filterPayMethods; -1 means there is no entry to remove.
     */
    private int weixinPayIndex = -1;
    /**
     * buildOrderRequest falls back to this only when selectedCoupon is null.
     */
    private String couponCode;
    /**
     * Shared by the shipping and payment dialogs; opening either one overwrites the start time,
     * object id and description.
     */
    private StatEvent statEvent;
    private TextView priceView;
    private MallOrderPurchaseActivity.MessageHandler handler;

    /**
     * Cancels without clearing the field, so showProgress can reuse the same dialog. It does
     * nothing when no dialog has been created yet.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Shipping is checked first, so the user sees at most one toast per attempt.
     */
    private boolean checkSelection() {
        if (selectedShip == null) {
            ToastHelper.showMessage(activity, R.string.mall_ship_method);
            return false;
        }

        if (selectedPay == null) {
            ToastHelper.showMessage(activity, R.string.mall_pay_method);
            return false;
        }

        return true;
    }

    private RadioGroup.OnCheckedChangeListener deliveryCheckListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup arg0, int arg1) {
            // Mode 0 shows the delivery layout and mode 1 the self-pickup layout.
            // createOrder reads deliveryMode.
            if (arg1 == R.id.rbutton_post) {
                findViewById(R.id.layout1).setVisibility(View.VISIBLE);
                findViewById(R.id.layout2).setVisibility(View.GONE);
                deliveryMode = 0;
            } else if (arg1 == R.id.rbutton_self) {
                findViewById(R.id.layout1).setVisibility(View.GONE);
                findViewById(R.id.layout2).setVisibility(View.VISIBLE);
                deliveryMode = 1;
            }
        }
    };

    private void showShipDialog() {
        statEvent.setStartTime(System.currentTimeMillis());
        statEvent.setObjectId("FC_SHIPPINGLIST");
        statEvent.setObjectDesc(getString(R.string.shopping_mail_method));

        // Lists the current shipping methods. Picking one records it, clears the pay choice and
        // requests a fee only when the choice changed.
        AlertDialog.Builder mail_state = new AlertDialog.Builder(this);
        mail_state.setTitle(getString(R.string.mall_ship_method));
        mail_state.setIcon(android.R.drawable.ic_dialog_info);

        // Joins the names with commas, drops the last comma and splits again. For example,
        // "Express" and "Mail" give "Express,Mail," then "Express,Mail", which yields two entries
        // whose positions match shipList.
        StringBuilder shipmethod = new StringBuilder();
        for (ShipInfo data : shipList) {
            shipmethod.append(data.getShipName()).append(",");
        }

        String shipmethods = shipmethod.toString();
        String[] shipArray = null;
        if (!TextUtils.isEmpty(shipmethods)) {
            shipmethods = shipmethods.substring(0, shipmethods.length() - 1);
            shipArray = shipmethods.split(",");
        }

        mail_state.setSingleChoiceItems(shipArray, shipIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                statEvent.setEndTime(System.currentTimeMillis());
                WinStatUtils.addViewEvent(activity, statEvent);

                dialog.dismiss();
                // The dialog position is used directly as the shipList index, which relies on each
                // name turning into exactly one entry.
                selectedShip = shipList.get(which);

                // Picking the same entry again sends no request. onActivityResult sets shipIndex
                // to -1 after an address change, so the next pick always refetches.
                if (shipIndex != which) {
                    showProgress();
                    requestShipFee(selectedShip.getSysNo());
                }

                shipIndex = which;
                // The pay choice is dropped because the fee request for the new shipping method
                // can bring back a different pay list.
                payIndex = -1;
                selectedPay = null;

                payItem.setRightOneStr("");
                postItem.setRightOneStr(selectedShip.getShipName());
            }
        });

        mail_state.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                statEvent.setEndTime(System.currentTimeMillis());
                WinStatUtils.addViewEvent(activity, statEvent);

                dialog.dismiss();
            }
        });

        // With an empty list no dialog opens; the start time set above is then never paired with
        // an end time.
        if (shipArray != null && shipArray.length != 0) {
            AlertDialog dialog = mail_state.create();
            dialog.show();
        }
    }

    /**
     * Adjusts the pay list to the apps installed on the device. When the list is null or empty, it
     * shows a toast and returns before any scan.
     */
    private void filterPayMethods() {
        if (payList == null || payList.size() == 0) {
            ToastHelper.showMessage(activity, getString(R.string.mall_pay_choice_null));
            return;
        }

        List<PackageInfo> packages = activity.getPackageManager().getInstalledPackages(8192);

        // Scans every installed package on each call and sets a flag for each of the two package
        // names it looks for.
        for (PackageInfo info : packages) {
            if (isAlipayInstalled(info)) {
                alipayInstalled = true;
            }
            if (isWeChatInstalled(info)) {
                weixinInstalled = true;
            }
        }

        // Matching uses the localized display name, so only an entry whose type name equals the
        // mall_pay_alipay string is relabelled.
        if (!alipayInstalled) {
            for (PayInfo info : payList) {
                if (info.getTypeName().equals(activity.getString(R.string.mall_pay_alipay))) {
                    info.setTypeName(activity.getString(R.string.mall_pay_alipay_other));
                }
            }
        }

        if (!weixinInstalled) {
            // The loop keeps the index of the last matching entry, so at most one entry is removed
            // per call.
            for (int i = 0; i < payList.size(); i++) {
                if (payList.get(i).getTypeName().equals(activity.getString(R.string.mall_pay_weixin))) {
                    weixinPayIndex = i;
                }
            }
        }

        if (weixinPayIndex != -1) {
            // Removes by int index, then resets the index so a later call starts without a pending
            // removal.
            payList.remove(weixinPayIndex);
            weixinPayIndex = -1;
        }
    }

    private boolean isAlipayInstalled(PackageInfo packageInfo) {
        return packageInfo.packageName.equals("com.eg.android.AlipayGphone");
    }

    private boolean isWeChatInstalled(PackageInfo packageInfo) {
        return packageInfo.packageName.equals("com.tencent.mm");
    }

    private String getCurrentUserId() {
        CustomerInfo customerInfo = UserManager.getInstance(activity).getCurrentUser();
        // Returns null when no user is logged in.
        return customerInfo != null ? customerInfo.getUserId() : null;
    }

    /**
     * Called with "" after the receiver address changes and with the chosen method's system number
     * after a ship pick. Both responses go to shipFeeCallback, and the caller must ensure address
     * is non-null.
     */
    private void requestShipFee(String shippingArea) {
        if (TextUtils.isEmpty(shippingArea)) {
            shippingArea = "";
        }

        MallApi.queryOrderInfo(activity, getCurrentUserId(), this.address.getAreaSysNo(), shippingArea, 0, this.shipFeeCallback);
    }

    /**
     * errorDetail must be JSON. If it is not, the exception is only logged and no message is
     * shown.
     */
    private void handleOrderError(int errorCode, String errorDetail) {
        try {
            JSONObject jsonObject = new JSONObject(errorDetail);

            String errorMsg = "";
            if (jsonObject.has("desc")) {
                errorMsg = jsonObject.getString("desc");
            }

            switch (errorCode) {
            // Codes other than these two are ignored without any feedback.
            case 73302:
                ToastHelper.showMessage(activity, activity.getString(R.string.mall_express_info_error));
                break;
            case 73307:
                // Clearing both coupon fields means the next buildOrderRequest sends an empty
                // coupon code.
                couponCode = "";
                selectedCoupon = null;
                ToastHelper.showMessage(activity, errorMsg);
                break;
            default:
                break;
            }
        } catch (JSONException e) {
            Logger.timeTraceError(e);
        }
    }

    /**
     * Each missing key falls back to the default money string. For example,
     * {"shipPrice":"10","totalPrice":"90"} shows a ship fee of 10 and a total of 90, and the
     * coupon row shows its "none" text because couponMoney keeps the default.
     */
    private void showPrices(String resultText) {
        try {
            JSONObject jsonObject = new JSONObject(resultText);
            String couponMoney = getString(R.string.mall_coupon_defaultt_money);
            String shipPrice = getString(R.string.mall_coupon_defaultt_money);
            String totalPrice = getString(R.string.mall_coupon_defaultt_money);
            if (jsonObject.has("shipPrice")) {
                shipPrice = jsonObject.getString("shipPrice");
            }
            if (jsonObject.has("totalPrice")) {
                totalPrice = jsonObject.getString("totalPrice");
            }
            if (jsonObject.has("couponPrice")) {
                couponMoney = jsonObject.getString("couponPrice");
            }

            shipPriceView.setText("+" + getString(R.string.component) + shipPrice);
            priceView.setText(getString(R.string.practical) + totalPrice);
            couponPriceView.setText(String.format(getString(R.string.minus_practical), couponMoney));

            // The coupon row shows the discount text only when couponPrice differs, as a string,
            // from the default money string.
            if (getString(R.string.mall_coupon_defaultt_money).equals(couponMoney)) {
                couponItem.setRightOneStr(Html.fromHtml(String.format(getString(R.string.mall_coupon_money_none), getString(R.string.mall_coupon_defaultt_money))));
            } else {
                couponItem.setRightOneStr(Html.fromHtml(String.format(getString(R.string.mall_coupon_del_money), couponMoney)));
            }

            // Saved formatted so that clearPayIfNoShip and onResume can show the total again
            // later.
            orderData.setOrderTotalPrice(formatMoney(totalPrice));

        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
        }
    }

    /**
     * Runs through MESSAGE_SYNC_PRICES after each ship-fee response and does nothing while a
     * shipping method is selected.
     */
    private void clearPayIfNoShip() {
        if (this.selectedShip == null) {
            this.selectedPay = null;
            this.postItem.setRightOneStr("");
            this.payItem.setRightOneStr("");
            String strTotle = getString(R.string.practical) + formatMoney(this.orderData.getOrderTotalPrice());
            this.priceView.setText(strTotle);
        }
    }

    private void handlePayResult(String resultStatus) {
        // Compares without regard to case; any other status leads to the order list instead of the
        // success page.
        if (resultStatus.equalsIgnoreCase("success")) {
            gotoOrderSuccess();
        } else {
            gotoMyOrders();
        }
    }

    private void showProgress() {
        // Keeps a single dialog instance. The last argument makes it not cancelable, so the user
        // cannot dismiss it while a request runs.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, null, getString(R.string.start_activity_waiting), true, false);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Expects selectedShip and selectedPay to be non-null; both callers check this first through
     * checkSelection.
     */
    private void createOrder() {
        if (deliveryMode == 0 && address == null) {
            ToastHelper.showMessage(this, R.string.please_input_receiver_info);
            return;
        } else {
            // The server request reuses OrderDetail's setters for other values: orderCost carries
            // the address id, backUrl the city code, packageName the product codes, result the
            // ship number, resultMsg the pay number, prepayId the invoice number, nonceStr the
            // coupon code, timeStamp the note text, payType the network info and orderContent the
            // user id.
            OrderDetail orderDetialResource = new OrderDetail();
            orderDetialResource.setOrderNo("1");
            // In self-pickup mode the address can be null, and orderCost is then left unset.
            if (address != null) {
                orderDetialResource.setOrderCost(address.getAddressId());
            }
            orderDetialResource.setBackUrl(CityManager.getInstance().getSelectedCityCode());
            orderDetialResource.setPackageName(buildProdCodes());
            orderDetialResource.setResult(selectedShip.getSysNo());
            orderDetialResource.setResultMsg(selectedPay.getSysNo());
            orderDetialResource.setPrepayId(billSysNo);
            if (selectedCoupon != null && !TextUtils.isEmpty(selectedCoupon.getCouponCode())) {
                orderDetialResource.setNonceStr(selectedCoupon.getCouponCode());
            } else {
                orderDetialResource.setNonceStr("");
            }
            orderDetialResource.setTimeStamp(noteEdit.getText().toString());
            orderDetialResource.setSign("2");
            orderDetialResource.setPayStatus("010101");
            orderDetialResource.setPayType(NetworkUtils.getNetworkInfo());
            CustomerInfo customerInfo = UserManager.getInstance(activity).getCurrentUser();
            if (customerInfo != null) {
                orderDetialResource.setOrderContent(customerInfo.getUserId());
            }

            // The progress dialog stays up until createOrderCallback hides it, or until the
            // payment step that follows does.
            showProgress();
            MallApi.submitPayment(activity, orderDetialResource, this.createOrderCallback);
        }
    }

    /**
     * Static, with only a weak reference to the activity, so pending messages do not keep a
     * finished screen in memory. It is built in initViews on the UI thread, so each message is
     * handled there.
     */
    private static class MessageHandler extends Handler {
        private final static int MESSAGE_SUBMIT_ORDER = 2;
        private final static int MESSAGE_SET_RESULT_OK = 3;
        private final static int MESSAGE_SYNC_PRICES = 4;
        private final static int MESSAGE_SHOW_PRICES = 5;
        private final static int MESSAGE_HANDLER_ERROR = 11;

        private final WeakReference<MallOrderPurchaseActivity> activityRef;

        public MessageHandler(MallOrderPurchaseActivity activity) {
            this.activityRef = new WeakReference<MallOrderPurchaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MallOrderPurchaseActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
            case MESSAGE_SUBMIT_ORDER:
                activity.submitOrder();
                break;
            case MESSAGE_SET_RESULT_OK:
                // Example: 5 products in MallApi.allProducts and 2 in this order post a cart count
                // of 3.
                int cartCount = MallApi.allProducts.size() - activity.orderData.getProducts().size();
                MsgCenter.post(MsgType.SHOPPING_CART_COUNT, cartCount);
                activity.setResult(Activity.RESULT_OK);
                break;
            case MESSAGE_SYNC_PRICES:
                activity.clearPayIfNoShip();
                break;
            case MESSAGE_SHOW_PRICES:
                activity.showPrices(msg.obj.toString());
                break;
            case MESSAGE_HANDLER_ERROR:
                // arg1 holds the error code; priceCallback stores it in both arg1 and arg2.
                activity.handleOrderError(msg.arg1, msg.obj.toString());
                break;
            default:
                break;
            }
        }
    }

    private void initViews() {
        // The handler is created first because the callbacks that later post to it can be
        // triggered from initData onward.
        this.handler = new MessageHandler(this);
        this.titleBar = (TitleBarView) findViewById(R.id.title_bar);
        this.nameView = (TextView) findViewById(R.id.nameTV);
        this.phoneView = (TextView) findViewById(R.id.phoneTV);
        this.addressView = (TextView) findViewById(R.id.addressTV);
        this.priceView = (TextView) findViewById(R.id.singlePriceTV);
        this.pointView = (TextView) findViewById(R.id.point_tv);
        this.couponPriceView = (TextView) findViewById(R.id.coupon_price_tv);
        this.shipPriceView = (TextView) findViewById(R.id.shipPrice_tv);
        this.noteEdit = (EditText) findViewById(R.id.note_et);
        this.postItem = (ItemView) findViewById(R.id.item_post);
        this.payItem = (ItemView) findViewById(R.id.pay_positions);
        this.billItem = (ItemView) findViewById(R.id.pay_bill_view);
        this.couponItem = (ItemView) findViewById(R.id.coupon_itemview);
        this.prodLayout = (LinearLayout) findViewById(R.id.layout_prod);
        this.orderAddressView = (TextView) findViewById(R.id.orderAddress_tv);
        ((RadioButton) findViewById(R.id.rbutton_post)).setChecked(true);
        ((RadioGroup) findViewById(R.id.order_options)).setOnCheckedChangeListener(this.deliveryCheckListener);
        // These empty lists stop the dialogs from failing before any data arrives; initData
        // replaces payList straight away.
        this.payList = new ArrayList<PayInfo>();
        this.shipList = new ArrayList<ShipInfo>();
        initData();
        if (this.address != null) {
            // The first fee request runs without the progress dialog, and it is skipped when the
            // order has no address.
            requestShipFee("");
        }
    }

    /**
     * Reads the order JSON from the "shopping_order_json" extra. Receiver, pay list and shipping
     * method all come from it, and the pay list is filtered before any dialog can show it.
     */
    private void initData() {
        this.orderData = new OrderInfo();
        this.orderJson = getIntent().getStringExtra("shopping_order_json");
        this.address = new AddressBook();
        this.selectedPay = null;
        this.selectedShip = new ShipInfo();
        this.selectedCoupon = new Coupon();
        if (this.orderData != null) {
            this.orderData.parseJson(this.orderJson);
            this.address = this.orderData.getAddressBook();
            this.payList = this.orderData.getPayInfos();
            filterPayMethods();
            this.selectedShip = this.orderData.getShipInfo();
            this.pointView.setText(getString(R.string.shopping_get_score) + this.orderData.getOrderTotalPoint());
            this.shipPriceView.setText("+" + getString(R.string.component) + formatMoney(this.orderData.getShipPrice()));
            String couponDesc = getString(R.string.shopping_coupons);
            // The label includes how many coupons the order carries.
            this.couponItem.setLeftStr(Html.fromHtml(couponDesc + String.format(getString(R.string.mall_use_coupon), this.orderData.getCoupons().size())));
            this.couponItem.setRightOneStr(Html.fromHtml(String.format(getString(R.string.mall_coupon_money_none), getString(R.string.mall_coupon_defaultt_money))));
            this.couponPriceView.setText(String.format(getString(R.string.minus_practical), getString(R.string.mall_coupon_defaultt_money)));
        }

        refreshAddressViews();
    }

    /**
     * Returns early when there are no products, leaving imageCache and imageLoader unset; no image
     * load is started in that case.
     */
    private void addProductViews() {
        if (orderData.getProducts() == null || orderData.getProducts().size() == 0) {
            return;
        }

        // The cache gets an eighth of the maximum heap in kilobytes. For example, a 256 MB limit
        // gives 262144 KB and a cache of 32768.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int mCacheSize = maxMemory / 8;
        imageCache = BitmapUtils.kilobyteCache(mCacheSize);
        imageLoader = ImageLoader.getInstance();
        for (ProdInfo prodInfo : orderData.getProducts()) {
            View prodView = layoutInflater.inflate(R.layout.wincrm_item_mall_order_prod, null);
            TextView orderProdName_tv = (TextView) prodView.findViewById(R.id.orderProdName_tv);
            TextView capacityTV = (TextView) prodView.findViewById(R.id.capacityTV);
            TextView price_account = (TextView) prodView.findViewById(R.id.price_account);
            ImageView orderProd_iv = (ImageView) prodView.findViewById(R.id.orderProd_iv);

            prodLayout.addView(prodView);

            orderProdName_tv.setText(prodInfo.getProdName());
            final String imageUrl = prodInfo.getImageUrl();
            // The ImageView is tagged with the URL key so imageLoadListener can find it with
            // findViewWithTag. If two products share an image URL, findViewWithTag returns the
            // first match.
            orderProd_iv.setTag(ApkInfoUtils.toKey(imageUrl));
            // The price string must parse as a float. For example, price "12.5" with a quantity of
            // 2 gives 25.0 before formatMoney formats it.
            price_account.setText(getString(R.string.practical) + formatMoney(Float.parseFloat(prodInfo.getPrice()) * prodInfo.getProdNum()));
            capacityTV.setText(String.format(getString(R.string.shopping_prod_counts), prodInfo.getProdNum()));

            Bitmap bitmaps = imageCache.get(ApkInfoUtils.toKey(imageUrl));
            if (bitmaps == null) {
                // Requests a width of one fifth of the screen and passes 0 for the height.
                imageLoader.loadImage(imageUrl, new ImageSize(getScreenWidth() / 5, 0), this.imageLoadListener);
            } else {
                orderProd_iv.setImageBitmap(null);
            }

            // The row's tag is the product code, which prodClickListener reads.
            prodView.setTag(prodInfo.getProdCode());
            prodView.setOnClickListener(this.prodClickListener);
        }
    }

    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String arg0, View arg1) {

        }

        @Override
        public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
            // Null bitmaps and empty URLs are ignored. The bitmap is cached even when its view is
            // no longer found.
            if (arg2 != null && !TextUtils.isEmpty(arg0)) {
                String value = ApkInfoUtils.toKey(arg0);
                View orderProd_iv = prodLayout.findViewWithTag(value);
                imageCache.put(value, arg2);
                if (orderProd_iv != null) {
                    ((ImageView) orderProd_iv).setImageBitmap(arg2);
                }
            }
        }

        @Override
        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

        }

        @Override
        public void onLoadingCancelled(String arg0, View arg1) {

        }
    };

    @Override
    public void onSuccess() {

    }

    @Override
    protected void applyPage(PageLayout o) {
        // Sets the page title and routes the title bar's back button through NaviEngine, in the
        // same way as onKeyDown.
        super.applyPage(o);
        titleBar.setTitle(getString(R.string.product_purchase_order));
        titleBar.setBackBtnVisiable(View.VISIBLE);
        titleBar.setBackListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(activity);
            }
        });
    }

    @Override
    protected void onContentReady() {

    }

    private ResultCallback<Integer> submitOrderCallback = new ResultCallback<Integer>() {

        @Override
        public void onError(int errorCode, String message, String errorDetail) {
            // Only a toast is shown on failure; the cart count and the activity result stay
            // unchanged.
            ToastHelper.showMessage(activity, R.string.mall_request_error);
        }

        @Override
        public void onSuccess(Integer order, String response) {
            handler.sendEmptyMessage(MessageHandler.MESSAGE_SET_RESULT_OK);
        }
    };

    private void refreshAddressViews() {
        if (address != null) {
            // The receiver name, address and phone come from the AddressBook; the address text is
            // shown in two places.
            nameView.setText(getString(R.string.shopping_receiver) + address.getFirstName());
            addressView.setText(getString(R.string.address) + address.getAddress1());
            phoneView.setText(getString(R.string.shopping_phone) + address.getPhone());
            orderAddressView.setText(getString(R.string.address) + address.getAddress1());
        } else {
            // With no address only the bare labels remain; the item_post click detects this state
            // by comparing the phone label.
            nameView.setText("" + getString(R.string.shopping_receiver));
            addressView.setText("" + getString(R.string.address));
            phoneView.setText("" + getString(R.string.shopping_phone));
            orderAddressView.setText("" + getString(R.string.address));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled sub-screens change nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                this.shipIndex = -1;
                // A new address drops the shipping index so that the next ship pick always
                // requests a fee again.
                this.address = data.getParcelableExtra("shopping_addressbook");
                refreshAddressViews();

                // 更新地址，需要重新请求运费信息
                if (address != null) {
                    showProgress();
                    requestShipFee("");
                }
            } else if (requestCode == 6) {
                String billTitle = data.getStringExtra("bill_title");
                String billContent = data.getStringExtra("bill_content");
                String billSysNos = data.getStringExtra("bill_sysNo");
                // An empty number keeps the previous invoice number, but the title and content
                // rows are still replaced.
                if (!TextUtils.isEmpty(billSysNos)) {
                    billSysNo = billSysNos;
                }
                this.billItem.setRightOneStr(billTitle);
                this.billItem.setRightTwoStr(billContent);
            } else if (requestCode == 10) {
                // Request code 10 carries a payment status string, which handlePayResult maps to
                // either the success page or the order list.
                String payResult = data.getExtras().getString("pay_result");
                handlePayResult(payResult);
            } else if (requestCode == 7) {
                couponChecked = data.getBooleanExtra("mall_coupon_checked", false);
                couponPosition = data.getIntExtra("mall_coupon_position", -1);
                selectedCoupon = data.getExtras().getParcelable("mall_coupon");
                couponCode = data.getStringExtra("mall_coupon_code");

                showProgress();
                // Requests new prices with the returned coupon; buildOrderRequest needs address
                // and selectedShip to be set.
                MallApi.queryResultText(activity, buildOrderRequest(), priceCallback);
            }
        }
    }

    /**
     * Needs payParams from createOrderCallback. The progress dialog shown here stays until
     * payResultCallback hides it.
     */
    private void submitPayment() {
        ContactInfo payResultResource = new ContactInfo();
        payResultResource.setPhone(payParams.getOrderNo());
        payResultResource.setAddress(payParams.getOrderCost());
        payResultResource.setZipCode(payParams.getOrderName());
        // The name field carries the fixed string "1.0.0".
        payResultResource.setName("1.0.0");
        showProgress();
        MallApi.submitCancel(activity, payResultResource, this.payResultCallback);
    }

    private ResultCallback<Integer> payResultCallback = new ResultCallback<Integer>() {
        @Override
        public void onError(int errorCode, String message, String errorDetail) {
            hideProgress();
        }

        @Override
        public void onSuccess(Integer arg0, String tokenInfo) {
            hideProgress();
            try {
                JSONObject jsonObject = new JSONObject(tokenInfo);
                if (jsonObject.has("tn")) {
                    String tn = jsonObject.getString("tn");
                    // Starts the payment activity with the received tn value and the mode string
                    // "00".
                    WinUnionPayHelper.startPayByJAR(activity, WinUnionPayHelper.getPayActivity(), null, null, tn, "00");
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = null;
        if (id == R.id.choice_store) {
            intent = new Intent(activity, MallOrderCheckStoreActivity.class);
            NaviEngine.doJumpForwardWithResult(activity, intent, 1);
        } else if (id == R.id.customerInfo) {
            intent = new Intent(activity, MallAddressCheckActivity.class);
            // The current address is passed along so the address screen can show it.
            intent.putExtra("shopping_addressbook", address);
            NaviEngine.doJumpForwardWithResult(activity, intent, 0);
        } else if (id == R.id.submit_orderbtn) {
            WinStatUtils.addEvent(this, "FC_ORDER_SUBMIT", getString(R.string.fc_order_submit));

            // createOrder relies on this check, because it reads selectedShip and selectedPay
            // without null checks.
            if (checkSelection()) {
                createOrder();
            }

        } else if (id == R.id.pay_positions) {
            WinStatUtils.addEvent(this, "FC_ORDER_PAY", getString(R.string.fc_order_pay));
            showPayDialog(activity);
        } else if (id == R.id.pay_bill_view) {
            intent = new Intent(activity, MallBillCheckActivity.class);
            NaviEngine.doJumpForwardWithResult(activity, intent, 6);
        } else if (id == R.id.coupon_itemview) {
            // The coupon screen opens only after shipping and payment are chosen, because its
            // result triggers a price query that reads selectedShip.
            if (checkSelection()) {
                intent = new Intent(activity, MallCouponsActivity.class);
                intent.putParcelableArrayListExtra("mall_coupon", orderData.getCoupons());
                intent.putExtra("mall_coupon_checked", couponChecked);
                intent.putExtra("mall_coupon_position", couponPosition);
                NaviEngine.doJumpForwardWithResult(activity, intent, 7);
            }
        } else if (id == R.id.item_post) {
            WinStatUtils.addEvent(this, "FC_ORDER_SHIPPING", getString(R.string.fc_order_shipping));
            // A phone label with no number after it means no receiver has been set, so a notice
            // dialog opens instead of the shipping list.
            if (getString(R.string.shopping_phone).equals(phoneView.getText())) {
                DialogFactory.OneButtonOptions oneButtonOptions = new DialogFactory.OneButtonOptions();
                oneButtonOptions.title = getString(R.string.noticeuser_hint);
                oneButtonOptions.message = getString(R.string.please_choice_receiver);
                DialogFactory.createOneButtonDialog(activity, oneButtonOptions);
            } else {
                showShipDialog();
            }
        }
    }

    /**
     * An empty PayTag, passed to the mobile pay helper in createOrderCallback.
     */
    private PayTag payCallback = new PayTag() {
    };

    /**
     * Receives the result of the payWithAlipay flow. Code "9000" goes to the success page; every
     * other code goes to the order list.
     */
    private class AlipayResultCallback implements PayResultListener {

        @Override
        public void onPayResult(String resultCode) {

            Logger.debugObjects(new Object[] { "alipay finish: ", resultCode });
            if ("9000".equals(resultCode)) {
                gotoOrderSuccess();
            } else {
                gotoMyOrders();
            }
        }
    }

    /**
     * Both exits jump to a tree code page, set RESULT_OK and then leave this screen.
     */
    private void gotoOrderSuccess() {
        new NaviTreecodeJump(this.activity).doJump("wzfdd");
        setResult(RESULT_OK);
        NaviEngine.doJumpBack(activity);
    }

    private void gotoMyOrders() {
        new NaviTreecodeJump(activity).doJump("mmbr_my_orders1");
        setResult(RESULT_OK);
        NaviEngine.doJumpBack(activity);
    }

    /**
     * Uses the mall_coupon_defaultt_money string as the DecimalFormat pattern and parses
     * s.toString() as a double. It accepts strings and numbers, and text that is not numeric
     * throws NumberFormatException.
     */
    public String formatMoney(Object s) {
        DecimalFormat df = new DecimalFormat(getString(R.string.mall_coupon_defaultt_money));
        double temp = Double.parseDouble(s.toString());
        return df.format(temp);
    }

    private View.OnClickListener prodClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Rows with an empty product code do not open the detail screen.
            String prodCode = v.getTag().toString();
            if (!TextUtils.isEmpty(prodCode)) {
                Intent intent = new Intent(activity, MallProdDetailActivity.class);
                intent.putExtra("extra_prod_code", prodCode);
                NaviEngine.doJumpForward(activity, intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_mall_product_makepurchase);
        // statEvent must exist before the user can open a dialog, and activity must be set before
        // initViews because filterPayMethods reads it.
        this.statEvent = new StatEvent(1);
        this.activity = this;
        // initViews parses the order, which must happen before addProductViews reads its product
        // list.
        this.initViews();
        this.addProductViews();
        // Without a tree code, the page info is set from fixed values.
        if (this.treeCode == null) {
            this.setPageInfoWithExtra("FC_RESERVATION_DETAIL", null, null, this.getString(R.string.product_purchase_order));
        }
    }

    /**
     * Runs through MESSAGE_SUBMIT_ORDER after an order is created, sending the order's products
     * with type 2 to the cart API.
     */
    private void submitOrder() {
        MallApi.submitOrder(activity, MallApi.buildOrderRequest(activity, 2, orderData.getProducts()), submitOrderCallback);
    }

    private ResultCallback<PayShippingTypes> shipFeeCallback = new ResultCallback<PayShippingTypes>() {

        @Override
        public void onError(int errorCode, String errorMsg, String errorDetail) {
            hideProgress();
        }

        @Override
        public void onSuccess(PayShippingTypes resultInfo, String resultText) {
            // A shipping list hides the progress dialog at once. A pay list keeps it up for the
            // price query, and priceCallback hides it later.
            if (resultInfo.getShippingTypes() != null) {
                hideProgress();
                selectedShip = null;
                shipList = resultInfo.getShippingTypes();
            } else if (resultInfo.getPayTypes() != null) {
                selectedPay = null;
                payList = resultInfo.getPayTypes();
                filterPayMethods();
                // buildOrderRequest reads selectedShip, which showShipDialog set just before it
                // requested the fee.
                ProductSection orderRequest = buildOrderRequest();
                MallApi.queryResultText(activity, orderRequest, priceCallback);
            } else {
                hideProgress();
            }

            // This is sent after every response. When the ship list was just replaced,
            // selectedShip is null, so clearPayIfNoShip clears both labels and shows the
            // stored total again.
            handler.sendEmptyMessage(MessageHandler.MESSAGE_SYNC_PRICES);
        }

    };

    private ResultCallback<Integer> createOrderCallback = new ResultCallback<Integer>() {
        @Override
        public void onError(int errorCode, String message, String errorDetail) {
            hideProgress();

            // The error detail is parsed like a success response, so the server's result message
            // can be shown.
            payParams = new PayOrderResponse();
            payParams.parse(errorDetail);

            if (!TextUtils.isEmpty(payParams.getResultMsg())) {
                new ForegroundTask() {
                    @Override
                    public void onForeground() {
                        // The result message is checked again on the foreground task, and the
                        // progress dialog is hidden once more there.
                        if (!TextUtils.isEmpty(payParams.getResultMsg())) {
                            ToastHelper.showMessage(activity, payParams.getResultMsg());
                            hideProgress();
                        }
                    }
                }.start();
            } else {
                new ForegroundTask() {
                    @Override
                    public void onForeground() {
                        ToastHelper.showMessage(activity, R.string.mall_request_error);
                    }
                }.start();
            }
        }

        @Override
        public void onSuccess(Integer order, String responseData) {
            payParams = new PayOrderResponse();
            payParams.parse(responseData);
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    if (!TextUtils.isEmpty(payParams.getResultMsg())) {
                        ToastHelper.showMessage(activity, payParams.getResultMsg());
                        hideProgress();
                    }
                }
            }.start();

            // This posts MESSAGE_SUBMIT_ORDER, which calls submitOrder and so submits the cart
            // request. Its success then posts MESSAGE_SET_RESULT_OK, which updates the cart count
            // and the activity result.
            handler.sendEmptyMessage(MessageHandler.MESSAGE_SUBMIT_ORDER);

            // Chooses the payment flow by the pay method's system number. With "43" the progress
            // dialog stays up for submitPayment, and any unknown number just hides it.
            if (selectedPay.getSysNo().equals("41")) {
                hideProgress();
                PaymentHelper.payWithAlipay(activity, payParams, getString(R.string.app_full_name), new AlipayResultCallback());
            } else if (selectedPay.getSysNo().equals("43")) {
                submitPayment();
            } else if (selectedPay.getSysNo().equals("42")) {
                hideProgress();
                PaymentHelper.payWithMmpay(activity, payParams, payCallback);
            } else {
                hideProgress();
            }
        }
    };

    /**
     * Joins product codes with a trailing comma. For example, codes A1 and B2 give "A1,B2,".
     */
    private String buildProdCodes() {
        StringBuilder prodCodes = new StringBuilder();
        for (ProdInfo data : orderData.getProducts()) {
            prodCodes.append(data.getProdCode()).append(",");
        }
        return prodCodes.toString();
    }

    /**
     * Needs address, selectedShip and a logged-in user, because each is read without a null check.
     */
    private ProductSection buildOrderRequest() {
        ProductSection request = new ProductSection();
        request.setSubtitle(address.getAreaSysNo());
        request.setTitle(selectedShip.getSysNo());
        List<ProdInfo> prodCodes = new ArrayList<ProdInfo>();
        for (ProdInfo prd : orderData.getProducts()) {
            if (prd != null) {
                // These are the order's own product objects, so the flags set here stay on
                // orderData after the call.
                prd.setCheckOut("1");
                prd.setRemark("0");
                prodCodes.add(prd);
            }
        }
        // A non-null selectedCoupon wins even when its code is empty; couponCode is used only when
        // selectedCoupon is null.
        if (selectedCoupon != null) {
            request.setImageUrl(selectedCoupon.getCouponCode());
        } else if (!TextUtils.isEmpty(couponCode)) {
            request.setImageUrl(couponCode);
        } else {
            request.setImageUrl("");
        }

        request.setDescription(UserManager.getInstance(activity).getCurrentUser().getUserId());

        request.setProducts(prodCodes);
        return request;
    }

    private void showPayDialog(Context context) {
        statEvent.setStartTime(System.currentTimeMillis());
        statEvent.setObjectId("FC_PAYLIST");
        statEvent.setObjectDesc(getString(R.string.shopping_pay_method));

        // Builds the entries from payList in the same way as showShipDialog, so each dialog
        // position maps to the same index in payList.
        StringBuilder shipmethod = new StringBuilder();
        for (PayInfo data : payList) {
            shipmethod.append(data.getTypeName()).append(",");
        }
        String shipmethods = shipmethod.toString();
        if (!TextUtils.isEmpty(shipmethods)) {
            shipmethods = shipmethods.substring(0, shipmethods.length() - 1);
        }
        String[] shipArray = shipmethods.split(",");

        AlertDialog.Builder payMethod = new AlertDialog.Builder(this);
        payMethod.setTitle(getString(R.string.mall_pay_method));
        payMethod.setIcon(android.R.drawable.ic_dialog_info);
        payMethod.setSingleChoiceItems(shipArray, payIndex, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                statEvent.setEndTime(System.currentTimeMillis());
                WinStatUtils.addViewEvent(activity, statEvent);

                dialog.dismiss();
                payIndex = which;
                // payList can have changed since the dialog opened only through another fee
                // response; the index is taken from the list as it is now.
                selectedPay = payList.get(payIndex);
                payItem.setRightOneStr(selectedPay.getTypeName());
            }
        });

        payMethod.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                statEvent.setEndTime(System.currentTimeMillis());
                WinStatUtils.addViewEvent(activity, statEvent);
                dialog.dismiss();
            }
        });

        if (shipArray != null && shipArray.length != 0) {
            AlertDialog dialog = payMethod.create();
            dialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retCode = false;
        // Back is sent through NaviEngine and consumed; all other keys go to the default handling.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            NaviEngine.doJumpBack(activity);
            retCode = true;
        default:
            break;
        }

        if (retCode) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private ResultCallback<String> priceCallback = new ResultCallback<String>() {

        @Override
        public void onError(int errorCode, String errorMsg, String errorDetail) {
            hideProgress();
            // Progress is hidden first; the error is then handed to handleOrderError on the UI
            // thread, with the detail text as the message object.
            Message msg = handler.obtainMessage(MessageHandler.MESSAGE_HANDLER_ERROR, errorCode, errorCode, errorDetail);
            handler.sendMessage(msg);
        }

        @Override
        public void onSuccess(String response, String responseData) {
            hideProgress();
            // responseData, not response, holds the JSON text that showPrices parses.
            Message msg = handler.obtainMessage(MessageHandler.MESSAGE_SHOW_PRICES, responseData);
            handler.sendMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the stored total without formatting. On return from a sub-screen this runs after
        // onActivityResult, so prices that arrive later through showPrices replace it.
        final String strTotal = getString(R.string.practical) + orderData.getOrderTotalPrice();
        this.priceView.setText(strTotal);
    }
}
