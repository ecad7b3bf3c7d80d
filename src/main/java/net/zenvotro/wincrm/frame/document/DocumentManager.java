/*
 * A single shared instance fetches form templates and uploads filled forms over RequestManager,
 * using request code 394 for templates and 430 for results. Each public call stores a
 * PendingRequest under its code, replacing any earlier one, and then sends. The ResponseHandler
 * registered in the constructor routes replies through dispatchResponse to the handler for that
 * code, which answers through the stored ResultCallback. Templates are cached in SharedPreferences
 * under their activity code and read back by loadForm. Successful uploads are cached as well and
 * trigger two broadcasts carrying account data from the reply.
 */
package net.zenvotro.wincrm.frame.document;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.usermgr.UserAccount;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.CollectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentManager {

    private static final String TAG = DocumentManager.class.getSimpleName();

    /**
     * Created on the first getInstance call; later calls get the same object whatever context or
     * account they pass.
     */
    private static DocumentManager sInstance;
    private ChannelConfig profile;
    private Context context;
    private RequestManager channelManager;
    private int channelId;
    private ChannelListener listener;
    /**
     * Keyed by request code, so at most one pending request exists per code. Entries are replaced
     * by later calls, not removed after a reply.
     */
    private SparseArray<PendingRequest> pendingRequests;

    /**
     * Returns "" for every code, so callbacks fed from here receive an empty message.
     */
    private String messageFor(int what) {
        return "";
    }

    private DocumentManager(Context context, String account) {
        // Keeps the application context from AppContext, while the channel and profile are built
        // from the parameter.
        this.context = AppContext.getContext();
        channelManager = RequestManager.getInstance(context);
        // One id per manager, used both to register the listener and in every send, so all replies
        // for it reach ResponseHandler.
        channelId = RequestManager.generateRequestId();
        listener = new ResponseHandler();
        channelManager.registerListener(channelId, listener);
        pendingRequests = new SparseArray<PendingRequest>();
        profile = ChannelConfig.getInstance(context);
    }

    private String getToken() {
        return profile.getToken();
    }

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized DocumentManager getInstance(Context context, String account) {
        if (sInstance == null) {
            sInstance = new DocumentManager(context, account);
        }
        return sInstance;
    }

    public static class PendingRequest {
        public Map<String, Object> params;
        public ResultCallback callback;

        public PendingRequest(Map<String, Object> params, ResultCallback callback) {
            this.params = params;
            this.callback = callback;
        }
    }

    private class ResponseHandler implements ChannelListener {
        @Override
        public void onResponse(int requestId, int what, ResponseParser parser, String errorMsg) {
            dispatchResponse(requestId, what, parser, errorMsg);
        }
    }

    /**
     * The requestId is looked up as a request code; a reply carrying an error message fails that
     * request with code 1. When nothing is stored under the id, every pending callback is told
     * result.type instead. Exceptions thrown on either path are caught and logged.
     */
    private void dispatchResponse(int requestId, int type, ResponseParser result, String errorMsg) {
        try {
            PendingRequest info = pendingRequests.get(requestId);
            if (info != null) {
                if (errorMsg != null) {
                    info.callback.onResult(1, errorMsg);
                } else {
                    dispatchByCode(requestId, result);
                }
            } else if (!CollectionUtils.isSparseArrayEmpty(pendingRequests)) {
                int length = pendingRequests.size();
                for (int i = 0; i < length; i++) {
                    info = pendingRequests.valueAt(i);
                    if (info != null) {
                        info.callback.onResult(result.type, errorMsg);
                    }
                }
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    /**
     * Any other code is ignored, and its callback is not called.
     */
    private void dispatchByCode(int requestCode, ResponseParser result) {
        switch (requestCode) {
        case 394: // document template request
            handleTemplateResponse(result);
            break;
        case 430: // document result upload
            handleResultResponse(result);
            break;
        }
    }

    private void handleTemplateResponse(ResponseParser result) {
        // Relies on requestTemplate having stored this entry before the reply arrives.
        PendingRequest info = pendingRequests.get(394);
        switch (result.error) {
        case 0:
            try {
                JSONObject json = new JSONObject(result.content);
                String key = "";
                // Without "acvtcode" the template is saved under the empty-string key.
                if (json.has("acvtcode")) key = json.getString("acvtcode");
                if (json.has("params")) {
                    saveTemplate(key, result.content);
                }
                else if (ChannelChecks.isTemplateParamsRequired()) {
                    info.callback.onResult(1, messageFor(1));
                    break;
                }
                info.callback.onResult(0, messageFor(0));
            } catch (Exception e) {
                Logger.timeTraceError(e);
                // A parse failure reports code 2; a non-zero server error reports code 1.
                info.callback.onResult(2, messageFor(2));
            }
            break;
        default:
            info.callback.onResult(1, messageFor(1));
            break;
        }
    }

    private void saveTemplate(String code, String template) {
        SharedPreferences preference = context.getSharedPreferences("document_form_template",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // commit writes synchronously. A later template for the same code replaces the stored one.
        editor.putString(code, template).commit();
    }

    private String loadTemplate(String code) {
        SharedPreferences preference = context.getSharedPreferences("document_form_template",
                Context.MODE_PRIVATE);
        // An unknown code returns "", which loadForm turns into null.
        return preference.getString(code, "");
    }

    public ActionData loadForm(String code) {
        String json = loadTemplate(code);
        if (json != null && !"".equals(json)) {
            return ActionData.fromJson(context, json);
        }
        return null;
    }

    private String getUserKey() {
       return profile.getUploadKey();
    }

    public void requestTemplate(String docId, ResultCallback callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("acvtcode", docId);

        // Drops any earlier template request, so its callback never hears the new reply.
        if (pendingRequests.get(394, null) != null) {
            pendingRequests.remove(394);
        }

        JSONObject jsonParams = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                jsonParams.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        PendingRequest info = new PendingRequest(params, callback);
        pendingRequests.put(394, info);

        // Sent with the session token; the body holds only "acvtcode".
        channelManager.sendRequest(channelId, 394, 
        		getToken(), jsonParams.toString(), false);
    }

    public void submitResult(JSONObject result, byte[] attachment, ResultCallback callback) {
        if (pendingRequests.get(430, null) != null) {
            pendingRequests.remove(430);
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("result", result.toString());
        try {
            // The result's "acvtcode" becomes the id under which a successful upload is cached.
            // Without it the request still goes out, but with no id.
            params.put("id", result.getString("acvtcode"));
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        PendingRequest info = new PendingRequest(params, callback);
        pendingRequests.put(430, info);

        // Uses the upload key rather than the token and sends the attachment bytes alongside the
        // JSON text.
        channelManager.sendBytesRequest(channelId, 
        		430, 
        		getUserKey(), result.toString(), 
        		attachment, false);
    }

    private void saveResult(String docCode, String result) {
        SharedPreferences preference = context.getSharedPreferences("document_form_result",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(docCode, result).commit();
    }

    private void handleResultResponse(ResponseParser result) {
        PendingRequest info = pendingRequests.get(430);
        switch (result.error) {
        case 0:
            // The callback receives the raw reply text first; caching and broadcasts follow.
            info.callback.onResult(0, result.content);
            if (info.params != null) {
                String id = (String) info.params.get("id");
                String content = (String) info.params.get("result");
                // Uploads without an id are not cached.
                if (!TextUtils.isEmpty(id)) {
                    saveResult(id, content);
                }
            }

            // The reply body is parsed as account data. It is passed whole to the animation
            // broadcast and field by field to the score broadcast.
            UserAccount account = UserAccount.fromJson(result.content);

            Intent i = new Intent();
            i.setAction("net.zenvotro.action.BA_ANIMATION");
            i.putExtra("ba_animation", account);
            context.sendBroadcast(i);
            Intent intent = new Intent();
            intent.setAction("net.zenvotro.action.BA_UPDATE_SCORE");
            Bundle bundle = new Bundle();
            bundle.putString("useScore", account.getUseScore());
            bundle.putString("allScore", account.getAllScore());
            bundle.putString("ration", account.getRation());
            bundle.putString("rank", account.getRank());
            bundle.putString("level", account.getLevel());
            bundle.putString("star", account.getStar());
            intent.putExtras(bundle);
            context.sendBroadcast(intent);

            break;
        default:
            String content = result.content;
            String msg = null;
            if (!TextUtils.isEmpty(content)) {
                JSONObject json = null;
                try {
                    json = new JSONObject(content);
                } catch (JSONException e) {
                    Logger.timeTraceArgs(new String[] { e.getMessage() });
                }

                // When the error body is JSON with a "msg" key, the whole body becomes the
                // message, not just that field; anything else gets messageFor(3).
                if (json != null && json.has("msg")) {
                    msg = result.content;
                } else {
                    msg = messageFor(3);
                }
            } else {
                msg = messageFor(3);
            }
            // The server's error code is passed through unchanged as the result code.
            info.callback.onResult(result.error, msg);
            break;
        }
    }

    /**
     * A what of 0 means success; every other value is one of the error codes chosen above.
     */
    public static interface ResultCallback {
        void onResult(int what, String msg);
    }
}
