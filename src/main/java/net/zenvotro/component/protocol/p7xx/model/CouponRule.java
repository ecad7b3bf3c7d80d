/*
 * Holds one coupon exchange rule parsed from JSON: availability, price, image, required points,
 * description, name, status and exchange number. Absent numbers become 0 and absent strings null.
 * A second constructor builds a rule that carries only a selected flag, with every parsed field
 * left at its Java default.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponRule extends JsonModel2 implements Serializable{
    /**
     *  兑换状态
     */
    private int availableStatus;
    private String couponId;
    /**
     *  优惠券金额
     */
    private double couponPrice;
    /**
     *  优惠券图片URL
     */
    private String imageUrl;
    /**
     *  所需积分
     */
    private long needPoint;
    /**
     *  规则说明
     */
    private String ruleDesc;
    /**
     *  规则名称
     */
    private String ruleName;
    /**
     * 使用状态
     */
    private int status;

    private String exchangeSysNo;
    private boolean selected;

    /**
     * This constructor never sets selected, so rules built here always report isSelected as false.
     */
    public CouponRule(JSONObject jsonObject) throws JSONException{
        this.availableStatus = optInt(jsonObject, "availableStatus", 0);
        this.couponId = optString(jsonObject, "couponId");
        // optDouble and optLong return 0 when the key is absent, but throw when the value is
        // present and not numeric.
        this.couponPrice = optDouble(jsonObject, "couponPrice");
        this.imageUrl = optString(jsonObject, "imageUrl");
        this.needPoint = optLong(jsonObject, "needPoint");
        this.ruleDesc = optString(jsonObject, "ruleDesc");
        this.ruleName = optString(jsonObject, "ruleName");
        this.status = optInt(jsonObject, "status", 0);
        this.exchangeSysNo = optString(jsonObject, "exchangeSysNo");
    }

    /**
     * In a rule built here availableStatus and status are 0 and all strings are null; only
     * selected is set.
     */
    public CouponRule(boolean isSelected) {
        this.selected = isSelected;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getNeedPoint() {
        return needPoint;
    }

    public String getRuleDesc() {
        return ruleDesc;
    }

    public String getRuleName() {
        return ruleName;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSelected() {
        return selected;
    }


    public String getExchangeSysNo() {
        return exchangeSysNo;
    }
}
