/*
 * Parses one page of a product search: the dealer id, the total record count, a Product for each
 * "productList" element, a Category2 for each "category" element, and an optional price
 * percentage. Both lists stay null when their arrays are missing or empty. totalPages is not read
 * from the JSON and changes only through setTotalPages.
 */
package net.zenvotro.component.protocol.p7xx.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListResponse extends JsonModel2 {
	private int totalPages;
	private String dealerId;
	private int totalRecords;
	private List<Product> products;
	private Float pricePercent;
	private List<Category2> categories;

	
	public int getTotalPages() {
		return totalPages;
	}

	public ProductListResponse() {
	}

	public ProductListResponse(JSONObject json) throws JSONException {
		// The cast requires dealerId to be a JSON string or absent; a missing key gives null,
		// which casts without error.
		this.dealerId = (String) json.opt("dealerId");
		// The key is all lower-case; org.json optInt gives 0 when it is missing.
		this.totalRecords = json.optInt("totalrecords");
		JSONArray jsonProducts = optJsonArray(json, "productList");
		if (jsonProducts != null && jsonProducts.length() > 0) {
			products = new ArrayList<Product>();
			for (int i = 0; i < jsonProducts.length(); i++) {
				products.add(new Product(jsonProducts.getJSONObject(i)));
			}
		}
		JSONArray jsonCats = optJsonArray(json, "category");
		if (jsonCats != null && jsonCats.length() > 0) {
			categories = new ArrayList<Category2>();
			for (int i = 0; i < jsonCats.length(); i++) {
				categories.add(new Category2(jsonCats.getJSONObject(i)));
			}
		}

		// Stays null unless the key holds non-empty text, which is then parsed as a float, so
		// "0.85" becomes 0.85f.
		if (!TextUtils.isEmpty(json.optString("pricePercent")))
			this.pricePercent = Float.parseFloat(json.optString("pricePercent"));
	}

	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public List<Product> getProducts() {
		return products;
	}

	public List<Category2> getCategories() {
		return categories;
	}

}
