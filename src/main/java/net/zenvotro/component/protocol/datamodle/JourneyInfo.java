/*
 * Holds a journey's name, time and content strings, parsed from a JSON object string or left null
 * by the empty constructor.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class JourneyInfo {

	private static final String TAG = JourneyInfo.class.getSimpleName();
	
	public JourneyInfo() {
		
	}
	
	/**
	 * Reads journeyName, journeyTime and journeyContent only when present; a JSONException is
	 * logged and leaves the unread fields null.
	 */
	public JourneyInfo(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.has("journeyName")) {
				journeyName = obj.getString("journeyName");
			}
			
			if (obj.has("journeyTime")) {
				journeyTime = obj.getString("journeyTime");
			}
			
			if (obj.has("journeyContent")) {
				journeyContent = obj.getString("journeyContent");
			}
			
		}  catch (JSONException e) {
	        Logger.timeTraceArgs(TAG, e.getMessage());
        }
	}
	
	private String journeyName;
	private String journeyTime;
	private String journeyContent;

	public String getJourneyTime() {
		return journeyTime;
	}
	
	public String getJourneyContent() {
		return journeyContent;
	}
}
