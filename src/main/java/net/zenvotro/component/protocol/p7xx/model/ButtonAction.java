/*
 * Reads a button action from JSON, setting button, treeCode, url and the coupon values only when
 * their keys are present; any absent key leaves its field null.
 */
package net.zenvotro.component.protocol.p7xx.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     按钮动作类
 * </pre>
 */
public class ButtonAction {

    private String button;
    private String treeCode;
    private String url;
    private String couponId;

    public ButtonAction(JSONObject jsonObject) throws JSONException{
        if(jsonObject.has("coupon")){
            // getJSONObject throws JSONException if coupon is present but is not an object.
            JSONObject couponObject = jsonObject.getJSONObject("coupon");
            this.couponId = couponObject.optString("id", "");
            this.url = couponObject.optString("url", "");
        }
        // This runs after the coupon block, so a top-level url replaces coupon.url when both are
        // present.
        if(jsonObject.has("url")){
            this.url = jsonObject.optString("url", "");
        }
        if(jsonObject.has("button")){
            this.button = jsonObject.optString("button", "");
        }
        if(jsonObject.has("treeCode")){
            this.treeCode = jsonObject.optString("treeCode");
        }
    }

    public String getButton() {
        return button;
    }

    public String getUrl() {
        return url;
    }

    public String getTreeCode() {
        return treeCode;
    }
}
