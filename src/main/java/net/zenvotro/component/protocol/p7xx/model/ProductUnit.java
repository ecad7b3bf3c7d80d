/*
 * One sales unit of a product, with every value kept as text read by org.json optString.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ProductUnit implements Serializable {

	public String unitName;
	public String unitPrice;
	public String unitDiscountPrice;
	public String isMaster;
	public String unitRate;
	public String minPrice;
	public String maxPrice;

	public ProductUnit(JSONObject unit) {
		unitName = unit.optString("unitName");
		unitPrice = unit.optString("unitPrice", "0.0");
		// A missing discount price falls back to the unit price, which itself falls back to "0.0",
		// so a unit with neither key shows "0.0" for both.
		unitDiscountPrice = unit.optString("unitDiscountPrice", unitPrice);
		isMaster = unit.optString("isMaster");
		unitRate = unit.optString("unitRate");
		minPrice = unit.optString("minPrice");
		maxPrice = unit.optString("maxPrice");
	}

	public ProductUnit() {
		
	}
}
