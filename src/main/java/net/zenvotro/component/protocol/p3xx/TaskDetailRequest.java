/*
 * Sends protocol 343 with a user and a task id. On status 0 it populates a CheckableName from the
 * reply. The checked flag is reset to false each time and becomes true only when populate returns
 * without an exception, so callers can test it for success.
 */
package net.zenvotro.component.protocol.p3xx;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.CheckableName;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDetailRequest extends BaseProtocolRequest {

	/**
	 * 用户id
	 */
	private String user;
	private String taskId;
	private CheckableName result = new CheckableName();
	
	public TaskDetailRequest(String user, String taskId) {
		super(343, false);
		this.user = user;
		this.taskId = taskId;
	}
	
	@Override
	protected void onResult(int status, String content, String note) {
		
		this.result.checked = false;
		
		if (status == 0) {
			try {
				JsonHelper.populate(content, this.result);
				this.result.checked = true;
			} catch (Exception e) {
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * 返回结果
	 * @return
	 */
	public CheckableName getResult() {
		return this.result;
	}

	@Override
	protected void fillParams(JSONObject body) throws JSONException {
		
		body.put("user", this.user);
		// A null user or task id drops that key from the body, because JSONObject.put removes a
		// key whose value is null.
		body.put("taskid", this.taskId);
	}

}
