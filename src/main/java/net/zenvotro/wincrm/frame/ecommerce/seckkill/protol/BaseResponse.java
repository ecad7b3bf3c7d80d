/*
 * Common base for replies. parseResponse skips any text before the first "{", reads "errormsg" and
 * hands the object to the subclass's parseJson, setting success only if that returns without
 * throwing. syncServerTime keeps one static clock offset shared by every response, and
 * currentServerTime adds it to the device clock.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse {

	private static final String TAG = BaseResponse.class.getSimpleName();
	
	public boolean success = false;
	public int errorCode = -1;
	public String errorMessage = "";
	
	/**
	 * Server time minus device time in ms; for example, a server time of 10:00:05 against a device
	 * time of 10:00:00 gives 5000.
	 */
	public static long timeOffset = 0;
	
	public static long currentServerTime() {
		return System.currentTimeMillis() + timeOffset;
	}
	
	public static long parseTime(String timeFormat, String text) throws ParseException {
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);
		Date date = sdf.parse(text);
		
		return date.getTime();
	}
	
	protected abstract void parseJson(JSONObject json) throws ParseException, JSONException;
	
	public void syncServerTime(String responseText) {
		try {
			int index = responseText.indexOf("{");
			responseText = responseText.substring(index);
			
			JSONObject json = new JSONObject(responseText);
			String timeStr = json.optString("servertime");
			// A missing or blank "servertime" leaves the previous offset in place.
			if (timeStr != null && timeStr.trim().length() > 0) {
				timeOffset = parseTime("yyyyMMdd HH:mm:ss", timeStr) - System.currentTimeMillis();
			}
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	
	public void parseResponse(String responseText) {
		errorCode = 0;
		
		try {
			// With no "{" in the text, indexOf gives -1 and substring throws; the catch logs it
			// and success stays false.
			int index = responseText.indexOf("{");
			responseText = responseText.substring(index);
			
			JSONObject json = new JSONObject(responseText);
			errorMessage = json.optString("errormsg");
			
			parseJson(json);
			success = true;
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
}
