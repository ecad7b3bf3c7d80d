/*
 * Serializable holder for one product variant: type id, weight, price, image URL, unit,
 * description, stock, size and color names, color code, and minimum and maximum counts. Every
 * setter stores its value as given, with no range or consistency checks, so for instance minCount
 * is never compared with maxCount or stock.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

public class ProductSpec implements Serializable {

	/**
	 * Numeric fields default to 0 until their setters run; string fields default to null.
	 */
	private int typeId;
	private float weight;
	private float price;
	private String imageUrl;
	private String unit;
	private String description;
	private int stock;
	private String sizeName;
	private String colorName;
	private String colorCode;
	/**
	 * Both bounds start at 0, so a spec whose setters never ran reports a range of 0 to 0.
	 */
	private int minCount;
	private int maxCount;
	
	public int getTypeId() {
		return typeId;
	}
	public void setWeight(float weight) {
		this.weight = weight;
	}
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
	public void setColorName(String colorName) {
		this.colorName = colorName;
	}
	public String getColorName() {
		return colorName;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public void setStock(int stock) {
		this.stock = stock;
	}
	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}
	public String getColorCode() {
		return colorCode;
	}
	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}
	public void setSizeName(String sizeName) {
		this.sizeName = sizeName;
	}
	public String getSizeName() {
		return sizeName;
	}
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public int getStock() {
		return stock;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public float getWeight() {
		return weight;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public float getPrice() {
		return price;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public int getMinCount() {
		return minCount;
	}
	public int getMaxCount() {
		return maxCount;
	}
	public String getUnit() {
		return unit;
	}
	public String getDescription() {
		return description;
	}
}
