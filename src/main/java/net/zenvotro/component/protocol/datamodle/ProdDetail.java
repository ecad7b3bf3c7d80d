/*
 * Holds a product's detail fields, nearly all kept as raw strings, plus a list of OptionItem2
 * promotions, and is Serializable. Beyond plain getters and setters, getSortIndex turns the stored
 * text into an int, and equals and hashCode define identity by code alone, so two instances with
 * the same code count as one in a HashSet or as HashMap keys.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;
import java.util.List;

/**
 * 商品详细资讯
 */
public class ProdDetail implements Serializable {
    /**
     * The only field equals and hashCode look at; two details with the same code but different
     * prices compare equal.
     */
    public String code;
    public String name;
    public String brand;
    public String price;
    public String originalPrice;
    public String discount;
    public String rating;
    public String thumbnail;
    public String sku;

    public String category;
    public String spec;
    public String unit;

    public String color;
    public String size;
    public String weight;
    /**
     * Kept as the text received; read it through getSortIndex to get a number.
     */
    public String sortIndex;
    public String description;
    public String note;
    public String tag;
    public String extra;
    public String remark;
    public String supplier;
    /**
     * Arrives as text like the prices; nothing here converts it.
     */
    public String stockCount;

    /**
     * The only field with a structured type; every other field here is a plain string.
     */
    public List<OptionItem2> promotions;
    public String attachment;
    public String imageUrl;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPromotions(List<OptionItem2> promotions) {
        this.promotions = promotions;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getPrice() {
        return price;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOriginalPrice() {
        return originalPrice;
    }

    public void setStockCount(String stockCount) {
        this.stockCount = stockCount;
    }

    public List<OptionItem2> getPromotions() {
        return promotions;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscount() {
        return discount;
    }

    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getRating() {
        return rating;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getSku() {
        return sku;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCategory() {
        return category;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSpec() {
        return spec;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUnit() {
        return unit;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public String getColor() {
        return color;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSize() {
        return size;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getWeight() {
        return weight;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /**
     * Parses sortIndex with Integer.parseInt and falls back to 0 on any failure: "12" gives 12,
     * while "abc", "" or null all give 0, so a missing index sorts the same as a zero one.
     */
    public int getSortIndex() {
        try {
            return Integer.parseInt(sortIndex);
        } catch (Exception e) {
        }
        return 0;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getDescription() {
        return description;
    }

    public void setSortIndex(String sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getExtra() {
        return extra;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNote() {
        return note;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getRemark() {
        return remark;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getTag() {
        return tag;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    /**
     * Casts o and compares codes inside one try block, and any exception ends in false. A
     * non-ProdDetail argument fails the cast, a null argument fails at pd.getCode(), and a null
     * code on this object fails at equals, so each of these returns false rather than throwing.
     */
    @Override
    public boolean equals(Object o) {
        try {
            ProdDetail pd = (ProdDetail) o;
            if (this.code.equals(pd.getCode())) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Hashes only code, matching equals: details equal by code get the same hash, and a null code
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }
}
