/*
 * Holds one alert: status, time, message, hit and failure counts, tree code and page type. An
 * instance is either built empty and filled through setters, or built from a JSON object string.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;


public class AlertInfo {
	
	private static final String TAG = AlertInfo.class.getSimpleName();
	
	private int status;
	private String alertTime;
	private int hits;
	private String message;
	private int failures;
	
	private String treeCode;
	private String pageType;
	
	public AlertInfo() {
		
	}
	
	/**
	 * Reads message, alerttime, treecode and pagetype only when the key is present; status is
	 * never read here and stays 0. Invalid JSON is logged under the class tag, and fields after
	 * the point of failure keep their defaults.
	 */
	public AlertInfo(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.has("message")) {
				message = obj.getString("message");
			}
			
			if (obj.has("alerttime")) {
				alertTime = obj.getString("alerttime");
			}
			
			if (obj.has("treecode")) {
				treeCode = obj.getString("treecode");
			}
			
			if (obj.has("pagetype")) {
				pageType = obj.getString("pagetype");
			}
			
			// Hits and failures are zero for a freshly parsed alert; only the setters change them.
			hits = 0;
			failures = 0;
			
		}  catch (JSONException e) {
	        Logger.timeTraceArgs(TAG, e.getMessage());
        }
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setAlertTime(String alertTime) {
		this.alertTime = alertTime;
	}

	public String getAlertTime() {
		return alertTime;
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setFailures(int failures) {
		this.failures = failures;
	}
	
	public void setTreeCode(String code) {
		this.treeCode = code;
	}
	
	public String getTreeCode() {
		return this.treeCode;
	}
	
	public void setPageType(String pageType) {
		this.pageType = pageType;
	}
	
	public int getHits() {
		return this.hits;
	}
	
	public int getFailures() {
		return this.failures;
	}
	
	public String getPageType() {
		return this.pageType;
	}
	
}
