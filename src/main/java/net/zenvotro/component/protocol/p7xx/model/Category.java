/*
 * Parses a category tree from JSON. Each object yields its code, name, level and picture address,
 * a list of key/value pairs from "attribute", and children built recursively from
 * "childCategorys".
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category extends JsonModel2 {
	
	public class CategoryAttribute {
		public String key;
		public String value;
		
		public CategoryAttribute(JSONObject json)
				throws JSONException {
			key = optString(json, "key");
			value = optString(json, "value");
		}
	}
	
	
	private String catCode;
	private String catName;
	private int catLevel;
	private String picUrl;
	private List<CategoryAttribute> attributes;
	private List<Category> childCategories;

	public String getCatCode() {
		return catCode;
	}

	public String getCatName() {
		return catName;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public Category(JSONObject json) throws JSONException {
		 catCode = optString(json,"catCode");
		 catName = optString(json,"catName");
		 // -1 is the default passed in for a missing level, which sets it apart from any real
		 // level of zero or more.
		 catLevel = optInt(json,"catLevel", -1);
		 picUrl = optString(json,"picUrl");
		 
		JSONArray jsonAttribute = optJsonArray(json,"attribute");
		if (jsonAttribute != null && jsonAttribute.length() > 0) {
			attributes = new ArrayList<CategoryAttribute>();
			for (int i = 0; i < jsonAttribute.length(); i++) {
				attributes.add(new CategoryAttribute(jsonAttribute.getJSONObject(i)));
			}
		}
		// Recursion depth follows the JSON nesting. Both attributes and childCategories stay null
		// when their arrays are missing or empty.
		JSONArray jsonChildCategory = optJsonArray(json,"childCategorys");
		if (jsonChildCategory != null && jsonChildCategory.length() > 0) {
			childCategories = new ArrayList<Category>();
			for (int i = 0; i < jsonChildCategory.length(); i++) {
				childCategories.add(new Category(jsonChildCategory.getJSONObject(i)));
			}
		}
	}
}
