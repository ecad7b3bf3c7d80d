/*
 * Wraps three customer requests about coupon exchange: the paged exchange history, the exchange
 * itself with an SMS code, and the list of coupons that can be exchanged. Each method builds a
 * request, attaches a listener that parses the JSON reply and reports through the ResultCallback,
 * then sends it, so results arrive only through the callback. The error reports differ. The
 * history passes a server message or the request JSON as the second argument. The exchange passes
 * the message field. The coupon list passes the protocol result plus the raw content.
 */
package net.zenvotro.wincrm.frame.mall.api;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.p7xx.CustomerRequest2;
import net.zenvotro.component.protocol.p7xx.ExchangeSmsCodeRequest;
import net.zenvotro.component.protocol.p7xx.PagedCustomerRequest;
import net.zenvotro.component.protocol.p7xx.model.CouponRecord;
import net.zenvotro.component.protocol.p7xx.model.CouponRule;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.callback2.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换相关接口类
 *
 */
public class ExchangeApi {

    private final static String TAG = ExchangeApi.class.getSimpleName();

    /**
     * 获取兑换记录
     *
     * @param context      context
     * @param customerId   用户ID
     * @param currentPage  当页数
     * @param pagesize     每页条数
     * @param callback     回调
     */
    public static void getExchangeRecords(Context context, String customerId, int currentPage, int pagesize, final ResultCallback<List<CouponRecord>> callback) {
        PagedCustomerRequest request = new PagedCustomerRequest(context, customerId, currentPage, pagesize);
        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int responseId, ResponseParser response, String requestJson) {
                // A null body is reported as an error even when response.error is 0, so onError
                // can receive code 0 here.
                if (response.content == null) {
                    callback.onError(response.error, requestJson, null);
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response.content);
                    // A non-zero code can still carry JSON. Its aiyingshi_error text, when present
                    // and non-empty, replaces requestJson as the second onError argument;
                    // otherwise the original request JSON is passed.
                    if (response.error != 0) {
                        String resultMsg = null;
                        if (jsonObject.has("aiyingshi_error")) {
                            resultMsg = jsonObject.getString("aiyingshi_error");
                        }
                        if (!TextUtils.isEmpty(resultMsg)) {
                            requestJson = resultMsg;
                        }
                        callback.onError(response.error, requestJson, null);
                        return;
                    }

                    // A reply without results gives an empty list, not null, so success in the
                    // history always delivers a list.
                    List<CouponRecord> couponRecords = new ArrayList<>();
                    if (jsonObject.has("results")) {
                        JSONArray array = jsonObject.getJSONArray("results");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                // One malformed element throws JSONException, and the whole page
                                // is reported through onError rather than as a partial list.
                                couponRecords.add(new CouponRecord(array.getJSONObject(i)));
                            }
                        }
                    }

                    callback.onSuccess(couponRecords, null);
                } catch (JSONException e) {
                    // A parse failure is logged and reported with whatever response.error held,
                    // which may be 0.
                    Logger.timeTraceArgs(TAG, "getExChangeRecords error: " + e.getMessage());
                    callback.onError(response.error, requestJson, null);
                }
            }
        });
        request.send(true);
    }

    /**
     * 兑换
     *
     * @param context      context
     * @param customerId   用户ID
     * @param shopSysNo    门店系统编号
     * @param msgCode      短信验证码
     * @param callback     回调
     */
    public static void doExchange(Context context, String customerId, String shopSysNo, String msgCode, final ResultCallback<String> callback) {
        ExchangeSmsCodeRequest request = new ExchangeSmsCodeRequest(context, customerId, shopSysNo, msgCode);
        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int requestId, ResponseParser response, String protocolResult) {

                // Success needs both error 0 and a non-empty couponcode; code 0 without a coupon
                // code still goes to onError, with the message text.
                if (response.content != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.content);

                        String resultMsg = null;
                        if(jsonObject.has("message")){
                            resultMsg = jsonObject.getString("message");
                        }
                        if (response.error == 0) {

                            String couponCode = null;
                            if (jsonObject.has("couponcode")) {
                                couponCode = jsonObject.getString("couponcode");
                            }
                            if (!TextUtils.isEmpty(couponCode)) {
                                // The coupon code comes first, and the raw reply is passed
                                // alongside it.
                                callback.onSuccess(couponCode, response.content);
                            } else {
                                callback.onError(response.error, resultMsg, null);
                            }
                        } else {
                            callback.onError(response.error, resultMsg, null);
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, "doExChange error: " + e.getMessage());
                        // A parse failure loses the server message, so onError gets a null text.
                        callback.onError(response.error, null, null);
                    }
                } else {
                    callback.onError(response.error, null, null);
                }
            }
        });
        request.send(true);
    }

    /**
     * 获取可兑换优惠券列表
     *
     * @param context       context
     * @param customerId    用户ID
     * @param callback      回调
     */
    public static void getExchangeCerts(Context context, String customerId, final ResultCallback<List<CouponRule>> callback) {

        CustomerRequest2 request = new CustomerRequest2(context, customerId);
        request.setListener(new BaseRequest.ProtocolListener() {
            @Override
            public void onProtocolResult(int requestId, ResponseParser response, String protocolResult) {
                // Here only the error code decides between success and failure; a zero code goes
                // straight to parsing the body.
                if (response.error == 0) {
                    List<CouponRule> rules = null;
                    try {
                        JSONObject object = new JSONObject(response.content);
                        // A missing results key and an empty array both give onSuccess with null,
                        // not an empty list, so callers must handle null.
                        if (!object.has("results")) {
                            callback.onSuccess(null, response.content);
                            return;
                        }

                        JSONArray array = object.getJSONArray("results");
                        if (array == null || array.length() <= 0) {
                            callback.onSuccess(null, response.content);
                            return;
                        }

                        rules = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            rules.add(new CouponRule(array.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        Logger.timeTraceArgs(TAG, "getExCerits error: " + e.getMessage());
                    }
                    callback.onSuccess(rules, response.content);
                } else {
                    // Unlike the other two methods, failure here passes the raw content as the
                    // third argument.
                    callback.onError(response.error, protocolResult, response.content);
                }
            }
        });
        request.send(true);
    }
}
