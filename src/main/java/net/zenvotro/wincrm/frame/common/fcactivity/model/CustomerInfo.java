/*
 * Holds a customer's rank, points, name, image and mobile as strings. parseJson fills them from
 * JSON text, and the getters read them back.
 */
package net.zenvotro.wincrm.frame.common.fcactivity.model;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInfo {

    private static final String TAG = CustomerInfo.class.getSimpleName();

    /**
     * All fields stay null until parseJson sets them.
     */
    private String rank;
    private String point;
    private String custName;
    private String custImg;
    private String custMobile;

    public String getRank() {
        return rank;
    }

    /**
     * Copies each key only when it is present, so missing keys keep earlier values.
     */
    public void parseJson(String json){
        try {
            JSONObject obj = new JSONObject(json);
            if(obj.has("rank")){
                rank = obj.getString("rank");
            }
            if(obj.has("point")){
                point = obj.getString("point");
            }
            if(obj.has("custName")){
                custName = obj.getString("custName");
            }
            if(obj.has("custImg")){
                custImg = obj.getString("custImg");
            }
            if(obj.has("custMobile")){
                custMobile = obj.getString("custMobile");
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged. Any fields set before the error keep their new
            // values.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getPoint() {
        return point;
    }

    public String getCustName() {
        return custName;
    }

    public String getCustImg() {
        return custImg;
    }

    public String getCustMobile() {
        return custMobile;
    }
}
