/*
 * Builds an attribute group and its selectable values from a JSON object, with each element of the
 * "items" array turned into an inner AttributeValue. Both levels read their fields through the
 * helpers inherited from JsonModel2. The inner class is non-static, so its constructor can call
 * those helpers through the enclosing group. The selected flag is never read from JSON; callers
 * set it afterwards to track a choice.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeGroup extends JsonModel2 {
	public class AttributeValue {
		private String sysNo;
		private int status;
		private int  priority;
		private String valueDescription;
		private boolean selected;
		
		public AttributeValue(JSONObject json) throws JSONException {
			valueDescription = optString(json, "valueDescription");
			sysNo = optString(json, "sysNo");
			status = optInt(json, "status", 0);
			priority = optInt(json, "priority", 0);
		}

		public String getSysNo() {
			return sysNo;
		}

		/**
		 * This is the only way selection changes; the constructor leaves it false, so every value
		 * starts unselected.
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getValueDescription() {
			return valueDescription;
		}
		
		public boolean isSelected() {
			return selected;
		}
	}
	
	private String sysNo;
	private int status;
	private int priority;
	private String attributeName;
	private String attributeDesc;
	private List<AttributeValue> values;
	
	public AttributeGroup(JSONObject json) throws JSONException {
		sysNo = optString(json, "sysNo");
		status = optInt(json, "status", 0);
		priority = optInt(json, "priority", 0);
		attributeName = optString(json, "attributeName");
		attributeDesc = optString(json, "attributeDesc");
	    JSONArray jsonItems = optJsonArray(json,"items");
		// values stays null rather than empty when "items" is missing or has no elements, so
		// callers of getValues must check for null.
		if (jsonItems != null && jsonItems.length() > 0) {
			values = new ArrayList<AttributeValue>();
			for (int i = 0; i < jsonItems.length(); i++) {
				values.add(new AttributeValue(jsonItems.getJSONObject(i)));
			}
		}
	}

	public String getAttributeDesc() {
		return attributeDesc;
	}
	
	public String getAttributeName() {
		return attributeName;
	}
	
	public List<AttributeValue> getValues() {
		return values;
	}
}
