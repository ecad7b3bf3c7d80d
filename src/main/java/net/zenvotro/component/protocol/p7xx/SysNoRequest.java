/*
 * Builds the protocol 748 request that sends one system number. buildBody writes it under a
 * lower-case key, and errors are logged under the TAG declared in this class.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SysNoRequest extends BaseRequest {

    private static final String TAG = SysNoRequest.class.getSimpleName();

    public SysNoRequest(Context context, String sysNo) {
        super(context);

        protocolType = 748;

        this.sysNo = sysNo;
    }

    @Override
    public void onResult(int status, ResponseParser response, String errMsg) {

    }

    private String sysNo;

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject data = new JSONObject();
        try {
            // The key is "sysno" in lower case, not the field name sysNo; for example, sysNo
            // "1001" gives {"sysno":"1001"}.
            data.put("sysno", this.sysNo);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return data.toString();
    }

}
