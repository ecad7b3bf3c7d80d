/*
 * Parses one coupon record from JSON into strings, points and status, plus a nested CouponRule
 * when ruleInfo is a JSON object. The JsonModel2 helpers give null for absent strings and defaults
 * for absent numbers. It implements Serializable, and its CouponRule field is Serializable too, so
 * serializing a record also covers its nested rule.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponRecord extends JsonModel2 implements Serializable {

    private String couponCode;
    private CouponRule ruleInfo;
    private String customerSysNo;
    private String note;
    private String orderSerialNo;
    private int payPoint;
    private String result;
    private String shopInfo;
    /**
     * 优惠券的状态，缺省为1
     */
    private int status;
    private String sysNo;
    private String useTime;
    private String createTime;

    public CouponRecord(JSONObject jsonObject) throws JSONException{
        // The keys couponcode and paypoint are matched in lowercase exactly as written, because
        // JSON keys are case-sensitive.
        this.couponCode = optString(jsonObject, "couponcode");
        this.customerSysNo = optString(jsonObject, "customerSysNo");
        this.note = optString(jsonObject, "note");
        this.orderSerialNo = optString(jsonObject, "orderSerialNo");
        this.payPoint = optInt(jsonObject, "paypoint", 0);
        this.result = optString(jsonObject, "result");
        this.shopInfo = optString(jsonObject, "shopInfo");
        // An absent status gives 1, unlike the 0 default used for paypoint.
        this.status = optInt(jsonObject, "status", 1);
        this.sysNo = optString(jsonObject, "sysNo");
        this.useTime = optString(jsonObject, "useTime");
        this.createTime = optString(jsonObject, "createTime");
        // optJsonObject returns null for a missing or non-object ruleInfo, so ruleInfo stays null
        // instead of the parse throwing.
        JSONObject couponRuleJson = optJsonObject(jsonObject,"ruleInfo");
        if(couponRuleJson != null) {
            this.ruleInfo = new CouponRule(couponRuleJson);
        }
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getShopInfo() {
        return shopInfo;
    }

    public int getStatus() {
        return status;
    }

    public String getSysNo() {
        return sysNo;
    }

    public String getUseTime() {
        return useTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public CouponRule getRuleInfo() {
        return ruleInfo;
    }
}
