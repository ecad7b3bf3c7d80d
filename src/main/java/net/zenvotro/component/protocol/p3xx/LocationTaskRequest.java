/*
 * Sends protocol 335 with the user, the task id and the coordinates as strings. On status 0 it
 * populates a NameSelection from the reply. The selected flag is cleared at the start of every
 * result and set only when populate succeeds, so it reflects the latest call.
 */
package net.zenvotro.component.protocol.p3xx;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.NameSelection;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationTaskRequest extends BaseProtocolRequest {

	/**
	 * 用户id
	 */
	private String user;
	private String taskId;
	private String longitude;
	private String latitude;
	
	private NameSelection result = new NameSelection();
	public LocationTaskRequest(String user, String taskId, String longitude, String latitude) {
		super(335, false);
		this.user = user;
		this.taskId = taskId;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	protected void fillParams(JSONObject body) throws JSONException {
		
		body.put("user", this.user);
		body.put("taskid", this.taskId);
		// The longitude value is sent under the key longtitude, and each null value drops its key
		// from the body.
		body.put("longtitude", this.longitude);
		body.put("latitude", this.latitude);
	}

	@Override
	protected void onResult(int status, String content, String note) {

		this.result.selected = false;
		if(status == 0) {
			try {
				JsonHelper.populate(content, this.result);
				this.result.selected = true;
			} catch (Exception e) {
				// The exception is only logged, and selected stays false, so callers see the
				// failure through the flag.
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * 返回结果
	 * @return
	 */
	public NameSelection getResult() {
		return this.result;
	}

}
