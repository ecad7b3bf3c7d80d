/*
 * Sends protocol 361 with an M361AttendFeedback built from the activity id, whose fields
 * JsonHelper.fillJson copies into the body. On status 0 it populates a RecordListHolder from the
 * reply with JsonHelper.populate. Any exception during populate is logged, and the holder stays
 * however far populate got.
 */
package net.zenvotro.component.protocol.p3xx;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.M361AttendFeedback;
import net.zenvotro.component.protocol.datamodle.RecordListHolder;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendFeedbackRequest extends BaseProtocolRequest{
	
	/**
	 * filled uploading request
	 */
	public M361AttendFeedback feedback;
	
	/**
	 * The holder is created up front, so getResult returns this default holder rather than null
	 * when the status is nonzero.
	 */
	public RecordListHolder result = new RecordListHolder();
	
	public AttendFeedbackRequest(String activitiesId) {
		super(361, false);
		
		this.feedback = new M361AttendFeedback(activitiesId);
	}

	@Override
	protected void fillParams(JSONObject body) throws IllegalAccessException, JSONException {
		
		JsonHelper.fillJson(this.feedback, body);
	}

	@Override
	protected void onResult(int status, String content, String note) {
		
		if (status == 0) {
		
			try {
				JsonHelper.populate(content, this.result);
				
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * return result
	 * @return
	 */
	public RecordListHolder getResult() {
		return this.result;
	}
}
