/*
 * Reads a status code and message from a JSON response.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class ResultStatus {

    private final static String TAG = ResultStatus.class.getSimpleName();

    private int code;
    private String msg;

    public ResultStatus() {

    }

    /**
     * optInt and optString fall back to 0 and an empty string when the keys are missing. Invalid
     * JSON is logged and leaves code 0 and msg null.
     */
    public ResultStatus(String strJson) {
        try {
            JSONObject jsonObject = new JSONObject(strJson);
            if (jsonObject != null) {
                setCode(jsonObject.optInt("code"));
                setMsg(jsonObject.optString("msg"));
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
