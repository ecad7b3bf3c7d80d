/*
 * Wraps the JSONObject sent as a data source request body. It is built either from stored JSON or
 * by newErrorCodeRequest, and DataSrcDao saves it under its datasrc value.
 */
package net.zenvotro.winbase.datasrc.model;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSrcRequest {
	
	private JSONObject json;
	
	private DataSrcRequest(){
		json = new JSONObject();
	}
	
	public static DataSrcRequest fromJson(JSONObject json){
		DataSrcRequest request = new DataSrcRequest();
		// Keeps the caller's object itself, so later setUpdated calls change that same object.
		request.json = json;
		return request;
	}
	
	public static DataSrcRequest newErrorCodeRequest(){
		DataSrcRequest request = new DataSrcRequest();
		JSONObject json = request.json;
		
		try {
			json.put("datasrc", "CRM_ERROR_CODE");
			json.put("op", "1");
			json.put("lang",getLang());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return request;
	}
	
	public static String getLang(){
		// Any Chinese locale, regional ones included, gives zh_CN; every other language gives
		// en_US.
		return "zh".equals(Locale.getDefault().getLanguage())?"zh_CN":"en_US";
	}
	
	public JSONObject getJson() {
		return json;
	}
	
	public void setUpdated(String updated) {
		try {
			if (updated != null && !"".equals(updated)) {
				json.put("updated", updated);
			} else {
				json.remove("updated");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getDatasrc(){
		return json.optString("datasrc");
	}
	
	public String getValue(String key){
		return json.optString(key);
	}

}
