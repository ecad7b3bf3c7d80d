/*
 * Drives an in-app payment for one order. The constructor stores the order fields and the
 * activity. pay2 submits a payment request through MallApi with a progress dialog shown.
 * OrderCallback parses the reply into a PayOrderResponse and picks a channel by pay type code: 41
 * hands off to Alipay and 42 to an Mmpay class loaded by reflection. Code 43 first asks
 * MallApi.submitCancel for a tn value and then starts UnionPay, and any other code just closes the
 * dialog. Only the Alipay path checks the payment result here, running the optional success action
 * on success.
 */
package net.zenvotro.wincrm.frame.mall.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.zenvotro.component.libadapter.alihelper.AlipayHelper;
import net.zenvotro.component.libadapter.alihelper.PayOrderInfo;
import net.zenvotro.component.protocol.p7xx.model.ContactInfo;
import net.zenvotro.component.protocol.p7xx.model.OrderDetail;
import net.zenvotro.component.protocol.p7xx.model.PayOrderResponse;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.libadapter.winunionpay.WinUnionPayHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.pay.result.PayResultListener;
import net.zenvotro.winbase.pay.tag.PayTag;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.NetworkUtils;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付相关
 *
 */
public class PaymentHelper {

    /**
     * Tag
     */
    private final static String TAG = PaymentHelper.class.getSimpleName();
    /**
     * 进度条
     */
    private ProgressDialog progressDialog;
    private String orderNo;
    private String body;
    /**
     * Activity自身
     */
    private Activity activity;
    /**
     * 成功后行为
     */
    private Runnable successAction;
    private String amount;
    private String subject;
    private String returnUrl;

    public PaymentHelper(
            Activity activity,
            String orderNo,
            String subject,
            String body,
            String amount,
            String returnUrl) {
        this.activity = activity;
        this.orderNo = orderNo;
        this.subject = subject;
        this.body = body;
        this.amount = amount;
        this.returnUrl = returnUrl;
    }

    private PayTag mmpayCallback = new PayTag() {
    };

    private PayResultListener alipayCallback = new PayResultListener() {

        /**
         * 支付结果
         */
        @Override
        public void onPayResult(String result) {

            Logger.debugObjects("alipay finish: ", result);

            // Only the exact string 9000 counts as success; any other value, including null, shows
            // the error toast and skips successAction.
            if ("9000".equals(result)) {

                // successAction is optional and set through setSuccessAction; it runs before the
                // success toast is shown.
                if (successAction != null) {
                    successAction.run();
                }

                showMessage(R.string.mall_pay_success);
            } else {
                showMessage(R.string.mall_pay_error);
            }
        }
    };

    /**
     * 订单生成回调
     */
    private class OrderCallback implements ResultCallback<Integer> {

        /**
         * Holds its own activity and pay type so the single submitPayment reply knows which
         * channel to open; startPay passes in the same activity the helper holds.
         */
        private String payType;
        private Activity activity;

        public OrderCallback(Activity activity, String payType) {
            this.payType = payType;
            this.activity = activity;
        }

        /**
         * 失败
         */
        @Override
        public void onError(int code, String msg, String requestJson) {
            // A failed order request only shows a toast and closes the dialog; no payment channel
            // starts.
            showMessage(R.string.mall_request_error);
            dismissProgress();
        }

        /**
         * 成功
         */
        @Override
        public void onSuccess(Integer type, String result) {

            PayOrderResponse res = new PayOrderResponse();
            res.parse(result); //result为返回订单信息对象

            res.setOrderName(subject);
            res.setBackUrl(body);
            res.setOrderNo(amount);
            res.setOrderCost(returnUrl);
            //弹出提示信息
            if (!TextUtils.isEmpty(res.getResultMsg())) {
                // A non-empty server message is shown before any channel starts, whatever the pay
                // type.
                showMessage(res.getResultMsg());
            }

            //支付宝
            if (payType.equals("41")) {
                // The dialog closes before the Alipay and Mmpay hand-offs, but the UnionPay branch
                // leaves it open, because payWithUnionPay makes a further request and closes the
                // dialog when that request answers.
                dismissProgress();
                payWithAlipay(activity, res, activity.getString(R.string.app_full_name), alipayCallback);
            }
            //银联
            else if (payType.equals("43")) {
                payWithUnionPay(res);
            }
            //微信支付
            else if (payType.equals("42")) {
                dismissProgress();
                payWithMmpay(activity, res, mmpayCallback);
            }
            //其他支付方式
            else {
                dismissProgress();
            }
        }
    }

    /**
     * payment 2
     */
    public void pay2() {
        // Hands the stored constructor values to startPay positionally; the dialog appears, and
        // the reply arrives in OrderCallback.
        startPay(activity, orderNo, subject, body, amount, returnUrl);
    }

    /**
     * 开始支付
     *
     * @param activity  activity
     * @param payType   支付方式
     * @param orderName 订单名
     * @param remark    说明
     * @param orderNo   订单号
     * @param sum       金额
     */
    private void startPay(Activity activity, String payType, String orderName, String remark, String orderNo, String sum) {

        // Fills an OrderDetail with the selected city code, the device's local IP address and
        // several fixed values; with no logged-in user, the order content stays unset.
        OrderDetail order = new OrderDetail();
        order.setOrderNo("3");
        order.setBackUrl(CityManager.getInstance().getSelectedCityCode());
        order.setResultMsg(payType);
        order.setOrderName(orderNo);
        order.setPayDesc(orderName);
        order.setPayUrl(remark);
        order.setNonceStr("");
        order.setSign("2");
        order.setPayStatus("010101");
        order.setPayType(NetworkUtils.getLocalIpAddress());
        CustomerInfo customer = UserManager.getInstance(activity).getCurrentUser();
        if (customer != null) {
            order.setOrderContent(customer.getCustomerId());
        }
        // The dialog is shown before the request, so both OrderCallback outcomes have a dialog to
        // close.
        showProgress();
        MallApi.submitPayment(activity, order, new OrderCallback(activity, payType));
    }

    //支付宝支付
    public static void payWithAlipay(Activity activity, PayOrderResponse object, String name, PayResultListener listener) {
        // The account and key fields for Alipay all come from the reply's alipay info text slots,
        // the notify URL comes from its back URL, and the subject is the caller-given name.
        PayOrderInfo order = new PayOrderInfo();
        order.orderNo = object.getOrderNo();
        order.subject = name;
        order.body = "content";
        order.totalFee = object.getOrderCost();
        order.privateKey = object.getAlipayInfo().getText3();
        order.partner = object.getAlipayInfo().getText1();
        order.seller = object.getAlipayInfo().getText2();
        order.publicKey = object.getAlipayInfo().getText4();
        order.notifyUrl = object.getBackUrl();

        AlipayHelper helper = new AlipayHelper(activity);
        helper.pay(order, listener);
    }

    //微信支付
    public static void payWithMmpay(Context context, PayOrderResponse object, PayTag callback) {
        try {

            String appId  = object.getWeixinPay().getAppId();
            String partnerID   = object.getWeixinPay().getPartnerId();
            String timeStamp = object.getTimeStamp();
            String sign = object.getSign();
            String packageValue = object.getPackageName();
            String nonceStr   = object.getNonceStr();
            String prepayId = object.getPrepayId();

            // The Mmpay class is loaded by name at runtime, so no compile-time dependency is
            // needed. If the class is missing, or its constructor or methods differ, the exception
            // is only logged, no payment starts and the callback is never called.
            Class<?> mmpayClass = Class.forName("com.pay.mmpay.wxapi.Mmpay");
            Constructor<?> constructor = mmpayClass.getConstructor(Context.class,
                    String.class, String.class, String.class, String.class, String.class, String.class, String.class
            );
            Object objectPayInfo = constructor.newInstance(context, appId, partnerID, timeStamp, sign, packageValue, nonceStr, prepayId);

            Method pay = mmpayClass.getMethod("pay");
            Method setFinishTag = mmpayClass.getMethod("setResultListener", PayTag.class);
            // The result listener is attached before pay is invoked, so any result that pay
            // reports already has a listener.
            setFinishTag.invoke(objectPayInfo, callback);
            pay.invoke(objectPayInfo);
        } catch (ClassNotFoundException exception) {
            Logger.timeTraceArgs(TAG, exception.getMessage());
        } catch (NoSuchMethodException exception) {
            Logger.timeTraceArgs(TAG, exception.getMessage());
        } catch (IllegalArgumentException exception) {
            Logger.timeTraceArgs(TAG, exception.getMessage());
        } catch (InstantiationException exception) {
            Logger.timeTraceArgs(TAG, exception.getMessage());
        } catch (IllegalAccessException exception) {
            Logger.timeTraceArgs(TAG, exception.getMessage());
        } catch (InvocationTargetException exception) {
            Logger.timeTraceArgs(TAG, exception.getMessage());
        }
    }

    /**
     * 在前段显示信息
     *
     * @param message 信息
     */
    private void showMessage(final String message) {
        // The toast is shown inside the task's onForeground, and message is final because the
        // anonymous task captures it.
        new ForegroundTask() {
            @Override
            public void onForeground() {
                ToastHelper.showMessage(activity, message);
            }
        }.start();
    }

    /**
     * 在前段显示信息
     *
     * @param messageId 资源ID
     */
    public void showMessage(final int messageId) {
        new ForegroundTask() {
            @Override
            public void onForeground() {
                ToastHelper.showMessage(activity, messageId);
            }
        }.start();
    }

    /**
     * 银联支付
     *
     * @param result 订单对象
     */
    private void payWithUnionPay(PayOrderResponse result) {

        // The reply's fields are packed into a ContactInfo and sent through MallApi.submitCancel;
        // that second reply, not the first, supplies the tn value UnionPay needs.
        ContactInfo contact = new ContactInfo();
        contact.setPhone(result.getOrderNo());
        contact.setAddress(result.getOrderCost());
        contact.setZipCode(result.getOrderName());
        contact.setName("1.0.0");

        showProgress();
        MallApi.submitCancel(activity, contact, new ResultCallback<Integer>() {
            @Override
            public void onError(int code, String msg, String requestJson) {
                dismissProgress();
            }

            @Override
            public void onSuccess(Integer type, String result) {
                try {
                    // The dialog is closed before parsing, so it goes away even when the reply is
                    // not valid JSON.
                    dismissProgress();
                    JSONObject object = new JSONObject(result);
                    // A reply without tn means UnionPay never starts and nothing is shown to the
                    // user.
                    if (object.has("tn")) {
                        String moldeValue = object.getString("tn");
                        WinUnionPayHelper.startPayByJAR(activity, WinUnionPayHelper.getPayActivity(), null, null, moldeValue, "00");
                    }
                } catch (JSONException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * 显示进度
     */
    private void showProgress() {
        // Creates the dialog once and reuses it; later calls only re-show it when hidden, so
        // back-to-back calls never stack two dialogs. The last true lets the user cancel it, and
        // with no cancel listener set, the request keeps running.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.start_activity_waiting), true, true);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 关闭进度
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            // The dialog object is kept after cancel, so showProgress can show the same instance
            // again.
            progressDialog.cancel();
        }
    }

    /**
     * 设置成功后行为
     *
     * @param successAction Runnable
     */
    public void setSuccessAction(Runnable successAction) {
        // Read only in alipayCallback, so it must be set before the Alipay result arrives to have
        // any effect.
        this.successAction = successAction;
    }
}
