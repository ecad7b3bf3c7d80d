/*
 * Builds a signed Alipay order string and starts a payment through the Alipay SDK, which is loaded
 * by reflection. createOrderInfo joins the order fields into quoted key=value pairs and signs them
 * through sign, which uses Base64Codec and java.security. It then appends the URL-encoded
 * signature. pay builds that string on the calling thread and runs the SDK's pay call on a new
 * thread, passing the returned status to the listener. Each caught failure is reported as
 * PAY_FAILED. resultOrderNumber makes a random order number.
 */
package net.zenvotro.component.libadapter.alihelper;

import android.app.Activity;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.helper.BaseHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.pay.result.PayResult;
import net.zenvotro.winbase.pay.result.PayResultListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.UUID;

public class AlipayHelper extends BaseHelper {

    private static final String TAG = AlipayHelper.class.getSimpleName();
    // 签名算法
    private static final String SIGN_PARAMETER = "RSA";
    private static final String SIGN_ALGORITHMS = "";
    // 字符编码方式
    private static final String DEFAULT_CHARSET = "UTF-8";
    // Alipay's status of a failed payment, given to the listener when the pay call itself fails
    private static final String PAY_FAILED = "4000";

    /**
     * Passed to the SDK task's constructor and used for the toast shown when building or starting
     * a payment fails.
     */
    private final Activity mActivity;

    public AlipayHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * create the order info. 创建订单信息
     */
    public String createOrderInfo(PayOrderInfo info) {
        // Every value is wrapped in double quotes and inserted as given, with no escaping, and
        // pairs are joined by '&'.
        String orderInfo = "partner=\"" + info.partner + "\"";

        orderInfo += "&";
        orderInfo += "service=\"mobile.securitypay.pay\"";

        orderInfo += "&";
        orderInfo += "seller_id=\"" + info.seller + "\"";

        orderInfo += "&";
        orderInfo += "out_trade_no=\"" + info.orderNo + "\"";

        orderInfo += "&";
        orderInfo += "subject=\"" + info.subject + "\"";

        orderInfo += "&";
        orderInfo += "body=\"" + info.body + "\"";

        orderInfo += "&";
        orderInfo += "total_fee=\"" + info.totalFee + "\"";

        orderInfo += "&";
        orderInfo += "payment_type=\"1\"";

        orderInfo += "&";
        orderInfo += "notify_url=\"" + info.notifyUrl + "\"";

        orderInfo += "&_input_charset=\"utf-8\"";

        orderInfo += "&it_b_pay=\"30m\"";

        orderInfo += "&show_url=\"m.alipay.com\"";
        // 生成签名
        String sign = sign(SIGN_PARAMETER, orderInfo, info.privateKey);

        Logger.debugObjects("sign:", sign);

        // 仅需要对sign 做URL编码
        try {
            // Base64 output can contain '+', '/' and '=', which encoding turns into percent
            // escapes. If sign returned null, encode throws NullPointerException, which pay's
            // outer catch turns into PAY_FAILED.
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        // 完整的符合支付宝参数规范的订单信息
        orderInfo += "&sign=" + "\"" + sign + "\"&" + "sign_type=\"RSA\"";
        Logger.debugObjects("orderInfo:", orderInfo);
        return orderInfo;
    }

    private String getResultInfo(String resultStatus) {
        return resultStatus.equals("9000") ? "" :
            resultStatus.equals("4000") ? "" :
            resultStatus.equals("4001") ? "数据格式不正确" :
            resultStatus.equals("4003") ? "" :
            resultStatus.equals("4004") ? "用户绑定解除" :
            resultStatus.equals("4005") ? "" :
            resultStatus.equals("4006") ? "" :
            resultStatus.equals("4010") ? "" :
            resultStatus.equals("6000") ? "支付系统正在升级" :
            resultStatus.equals("6001") ? "用户途中取消操作" :
            resultStatus.equals("6002") ? "" : "";
    }

    /**
     * Decodes the Base64 PKCS#8 private key, builds it with the KeyFactory for the given
     * algorithm, and signs the UTF-8 bytes of content. It returns the signature Base64-encoded.
     * Any exception, including one from a key that fails to decode, is logged and gives null.
     */
    private String sign(String algorithms, String content, String privateKey) {
        String resultSign = null;
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
                Base64Codec.decode(privateKey));
            KeyFactory keyf = KeyFactory.getInstance(algorithms);
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            java.security.Signature signature = java.security.Signature.getInstance(SIGN_ALGORITHMS);
            signature.initSign(priKey);
            signature.update(content.getBytes(DEFAULT_CHARSET));
            byte[] signed = signature.sign();

            resultSign = Base64Codec.encode(signed);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return resultSign;
    }

    public void pay(PayOrderInfo info, final PayResultListener listener) {
        try {

            // Runs on the caller's thread, so a failure here reaches the outer catch rather than
            // the listener callback inside run.
            final String orderInfoString = createOrderInfo(info);
            Logger.traceArgs(TAG, "order : " + orderInfoString);
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        // the Alipay SDK is loaded by reflection so it stays optional
                        Class<?> c = Class.forName("com.alipay.sdk.app.PayTask");
                        // The SDK task is constructed around the helper's activity.
                        Object task = c.getConstructor(Activity.class).newInstance(mActivity);
                        Method m = c.getMethod("pay", String.class);
                        // Blocks until the SDK finishes the payment, which is why this runs on its
                        // own thread.
                        String result = (String)m.invoke(task, orderInfoString);
                        PayResult payResult = new PayResult(result);
                        // Only the status code reaches the listener, not any message text.
                        String resultInfo = payResult.resultStatus;
                        // Called on the pay thread, not the caller's, so a listener touching views
                        // has to switch threads itself.
                        listener.onPayResult(resultInfo);
                    } catch (ClassNotFoundException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        listener.onPayResult(PAY_FAILED);
                    } catch (NoSuchMethodException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        listener.onPayResult(PAY_FAILED);
                    } catch (InstantiationException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        listener.onPayResult(PAY_FAILED);
                    } catch (IllegalAccessException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        listener.onPayResult(PAY_FAILED);
                    } catch (IllegalArgumentException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        listener.onPayResult(PAY_FAILED);
                    } catch (InvocationTargetException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        listener.onPayResult(PAY_FAILED);
                    }
                }
            };

            // Each call starts a fresh thread and keeps no reference to it.
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } catch (Exception e) {
            ToastHelper.showMessage(mActivity, "");
            Logger.timeTraceArgs(TAG, e.getMessage());
            listener.onPayResult(PAY_FAILED);
        }
    }

    public String resultOrderNumber() {
        // A UUID string has 36 characters, and removing its four hyphens leaves 32 hex digits.
        String uuid = UUID.randomUUID().toString();
        return uuid.replaceAll("-", "");
    }
}
