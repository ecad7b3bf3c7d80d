/*
 * Sends a share type and a content type under protocol 392 and, when the reply has error 0, parses
 * its content into an AppKeyInfo held in shareResult.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.AppKeyInfo;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

/**
 * 分享请求
 */
public class ShareRequest extends BaseRequest {
    private String shareType;
    private String contentType;
    private AppKeyInfo shareResult;

    public ShareRequest(Context context, String shareType, String contentType) {
        super(context);
        this.protocolType = 392;
        this.shareType = shareType;
        this.contentType = contentType;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject postObj = new JSONObject();
        try {
            // Both values go out as given under lowercase keys; a null one drops its key.
            postObj.put("sharetype", shareType);
            postObj.put("contenttype", contentType);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return postObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
        // A non-zero error leaves shareResult as it was, which is null if no earlier reply
        // succeeded.
        if (resp.error == 0) {
            shareResult = new AppKeyInfo();
            shareResult.parse(resp.content);
        }
    }
}
