/*
 * Builds the protocol 753 request that sends one code string as {"qrCode": ...}. The result
 * callback ignores the response, and a JSONException during building is logged while the object
 * built so far is returned.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodeRequest extends BaseRequest {

    public QrCodeRequest(Context context, String qrCode) {
        super(context);

        protocolType = 753;

        this.qrCode = qrCode;
    }

    @Override
    public void onResult(int status, ResponseParser response, String errMsg) {

    }

    private String qrCode;

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject data = new JSONObject();
        try {
            // A null qrCode removes the key, so the body is {}.
            data.put("qrCode", this.qrCode);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return data.toString();
    }

}
