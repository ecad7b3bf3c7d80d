/*
 * Parses one promotion from a JSON object into timing, content, price, status, title, weekly
 * cycle, shop count, image, product, share and city fields. All reads go through the JsonModel2
 * helpers, so an absent key gives null for text and 0 for the price and shop count, while a
 * present value of the wrong type throws JSONException. remark is the one field not taken from
 * JSON; only setRemark fills it.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *      促销信息model
 * </pre>
 */
public class Promotion extends JsonModel2 implements Serializable {
    /**
     *  开始时间
     */
    private String beginTime;

    /**
     *  分类编码
     */
    private String categorySysNo;

    /**
     *  促销内容
     */
    private String content;

    /**
     *  创建时间
     */
    private String createTime;

    /**
     *  结束时间
     */
    private String endTime;

    /**
     * Holds the inCity value; no getter in this class returns it.
     */
    private String inCity;

    /**
     *  促销价格
     */
    private double promotionPrice;

    /**
     *  状态
     */
    private String status;

    /**
     *  主键编号
     */
    private String sysNo;

    /**
     *  标题
     */
    private String title;

    /**
     *  每周生效周期
     */
    private String weekCycle;

    /**
     *  店面数量
     */
    private int shopNum;

    /**
     *  促销主图名字
     */
    private String promotionImageName;

    /**
     *  促销图片简述
     */
    private String promotionImageDesc;

    /**
     *  促销的产品id
     */
    private String promotionProductId;

    /**
     *  分享信息
     */
    private String shareInfo;

    /**
     * 城市信息
     */
    private String cityInfo;

    /**
     * 备注
     */
    private String remark;

    public Promotion(JSONObject promotion) throws JSONException {
        this.beginTime = optString(promotion, "beginTime");
        this.categorySysNo = optString(promotion, "categorySysNo");
        this.content = optString(promotion, "content");
        this.createTime = optString(promotion, "createTime");
        this.endTime = optString(promotion, "endTime");
        this.inCity = optString(promotion, "inCity");
        // The key strings promtionprice and promotionproductId must match the payload exactly as
        // written, including case; changing them stops those fields from being filled.
        this.promotionPrice = optDouble(promotion, "promtionprice");
        // status is kept as raw text, not converted to a number.
        this.status = optString(promotion, "status");
        this.sysNo = optString(promotion, "sysNo");
        this.title = optString(promotion, "title");
        // weekCycle is kept as raw text; nothing here parses it into days.
        this.weekCycle = optString(promotion, "weekCycle");
        this.shopNum = optInt(promotion, "shopNum", 0);
        this.promotionImageName = optString(promotion, "promotionImageName");
        this.promotionImageDesc = optString(promotion, "promotionImageDesc");
        this.promotionProductId = optString(promotion, "promotionproductId");
        this.shareInfo = optString(promotion, "shareInfo");
        this.cityInfo = optString(promotion, "cityInfo");
    }

    /**
     * 获取开始时间
     */
    public String getBeginTime() {
        return beginTime;
    }

    /**
     * 设置备注
     */
    public void setRemark(String remark) {
        // This is the only writer of remark; the constructor never sets it, so getRemark returns
        // null until this is called.
        this.remark = remark;
    }

    /**
     * 获取促销内容
     */
    public String getContent() {
        return content;
    }

    /**
     * 获取结束时间
     */
    public String getEndTime() {
        return endTime;
    }

    /**
     * 获取主键编号
     */
    public String getSysNo() {
        return sysNo;
    }

    /**
     * 获取标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 获取主图片名
     */
    public String getPromotionImageName() {
        return promotionImageName;
    }

    public int getShopNum() {
        return shopNum;
    }

    public String getShareInfo() {
        return shareInfo;
    }

    public String getRemark() {
        return remark;
    }

    /**
     * 获取城市信息
     */
    public String getCityInfo() {
        return cityInfo;
    }
}
