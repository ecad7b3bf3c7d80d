/*
 * Supports a UnionPay flow in three ways. It builds the order JSON, parses payment-info JSON, and
 * obtains a transaction number by sending a request through RequestManager and blocking until a
 * listener fires or 30 seconds pass. In fetchTn, a new PendingResult and lock object are shared
 * with a ResultCallbackImpl. The callback fills the result and notifies under that lock, while
 * fetchTn waits in a deadline loop. The listener is unregistered after the wait on every path.
 */
package net.zenvotro.winbase.pay.union;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionPayHelper {

    private static String TAG = "UNION_PAY_TAG";

    private final Context context;

    public UnionPayHelper(Context context) {

        this.context = context;
    }

    /**
     * Channel code from ChannelConfig for this helper's context, sent with each transaction-number
     * request.
     */
    private String getChannelId() {

        String channel = ChannelConfig.getInstance(context).getChannelCode();
        return channel;
    }

    /**
     * build json string.
     * @param orderno
     * @param orderAccount
     * @param orderDesc
     * @return
     */
    public static String buildOrderJson(String orderno, String orderAccount, String orderDesc) {
        // Returns null when orderno or orderAccount is empty. A missing description becomes an
        // empty string, so the key is still present, e.g. ("A1", "10", null) gives unionpayver
        // 1.0.0, orderno A1, orderaccount 10 and orderdesc "".
        String orderDescJson = null;
        if (!TextUtils.isEmpty(orderno)
                && !TextUtils.isEmpty(orderAccount)) {
            JSONObject json = new JSONObject();
            try {
                json.put("unionpayver", "1.0.0");
                json.put("orderno", orderno);
                json.put("orderaccount", orderAccount);
                if (!TextUtils.isEmpty(orderDesc)) {
                    json.put("orderdesc", orderDesc);
                } else {
                    json.put("orderdesc", "");
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
            // Runs even after a caught JSONException, returning whatever keys were added before
            // it.
            orderDescJson = json.toString();
        }

        return orderDescJson;
    }

    public static UnionPayInfo parsePayInfo(String infoJson) {

        // Null for empty or malformed input. A key absent from valid JSON leaves its field null.
        UnionPayInfo payInfo = null;
        if(!TextUtils.isEmpty(infoJson)) {

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(infoJson);
                UnionPayInfo parsed = new UnionPayInfo();
                if(jsonObject.has("tn")) {

                    parsed.tn = jsonObject.getString("tn");
                }

                if (jsonObject.has("signature")) {
                    parsed.signature = jsonObject.getString("signature");
                }

                if (jsonObject.has("orderno")) {
                    parsed.orderNo = jsonObject.getString("orderno");
                }

                if (jsonObject.has("ordertime")) {
                    parsed.orderTime = jsonObject.getString("ordertime");
                }
                if (jsonObject.has("poi")) {
                    parsed.poi = jsonObject.getString("poi");
                }
                // Assigned only after every read succeeded, so a parse error yields null rather
                // than a partly filled object.
                payInfo = parsed;

            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
            }

        }

        return payInfo;
    }

    /**
     * Synchronized, so each helper runs one fetch at a time and holds its monitor for up to the
     * full 30-second wait. It returns the response content, or null on timeout, interrupt or empty
     * content.
     */
    public synchronized String fetchTn(int orderno, String orderDesc) {
        String tn = null;

        int requestId = RequestManager.generateRequestId();

        final PendingResult result = new PendingResult();
        RequestManager requestManager = RequestManager.getInstance(context);

        // A new lock for each call, so the callback's notify wakes only this waiter.
        final Object waitingTag = new Object();
        // Registered before sendRequest so a fast response still reaches the listener.
        requestManager.registerListener(requestId, new ResultCallbackImpl(result, waitingTag));

        requestManager.sendRequest(requestId, orderno, getChannelId(), orderDesc, true);

        // If the response lands before this block, success is already true and the loop never
        // waits, so no wakeup is lost.
        synchronized (waitingTag) {
            try {
                long remaining = 30 * 1000;
                long deadline = System.currentTimeMillis() + remaining;
                // The deadline bounds early wakeups: a wakeup after 12 s leaves 18000 ms and waits
                // again. The remaining > 0 check prevents wait(0), which would wait with no limit.
                while (!result.success && remaining > 0) {
                    waitingTag.wait(remaining);
                    remaining = deadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and is then handled like a timeout unless the
                // callback already set success.
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }

        requestManager.unregisterListener(requestId);

        // Success only means the callback fired; the content may still be empty.
        if (result.success) {
            if (!TextUtils.isEmpty((result.response.content))) {
                tn = result.response.content;
            } else {
                ToastHelper.showMessage(context, result.response.content);
            }
        }

        return tn;
    }

    /**
     * Shared between fetchTn and the callback. It is written and read while holding the per-call
     * lock.
     */
    static class PendingResult {
        boolean success = false;
        ResponseParser response;
        String message;
    }

    /**
     * Listener that hands an asynchronous RequestManager response to the thread waiting in
     * fetchTn.
     */
    static class ResultCallbackImpl implements ChannelListener {
        private final PendingResult pending;
        private final Object lock;

        public ResultCallbackImpl(PendingResult pending, Object lock) {
            this.pending = pending;
            this.lock = lock;
        }

        @Override
        public void onResponse(int requestId, int wrapRequestId, ResponseParser response, String message) {
            // The fields are written before notify inside the same monitor, so the woken waiter
            // sees them.
            synchronized (lock) {
                pending.response = response;
                pending.message = message;
                pending.success = true;
                lock.notify();
            }
        }
    }
}
