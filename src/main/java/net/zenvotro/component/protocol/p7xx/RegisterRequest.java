/*
 * Builds the protocol 752 registration request from a customer name, password, mobile number and
 * city id. All four are kept as strings and written by buildBody into one flat JSON object in that
 * order, and the result callback does nothing.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterRequest extends BaseRequest {

    public RegisterRequest(Context context, String customer, String pwd, String mobile, String cityId) {
        super(context);

        protocolType = 752;

        this.customer = customer;
        this.pwd = pwd;
        this.mobile = mobile;
        this.cityId = cityId;
    }

    @Override
    public void onResult(int status, ResponseParser response, String errMsg) {

    }

    private String customer;
    private String pwd;
    private String mobile;
    private String cityId;

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject data = new JSONObject();
        try {
            // Each put with a null value removes that key, so a missing field is left out of the
            // body rather than sent as null.
            data.put("customer", this.customer);
            data.put("pwd", this.pwd);
            data.put("mobile", this.mobile);
            data.put("cityId", this.cityId);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return data.toString();
    }

}
