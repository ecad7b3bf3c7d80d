/*
 * Sends protocol 344 with the user, task id, status, website, cmuser and type. On status 0 it
 * populates a SelectableName from the reply. Its checked flag is the success marker: it is false
 * before parsing and true only after populate returns without throwing.
 */
package net.zenvotro.component.protocol.p3xx;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.SelectableName;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskUpdateRequest extends BaseProtocolRequest {

	/**
	 * 用户id
	 */
	private String user;
	
	private String taskId;
	
	/**
	 * 任务状态
	 */
	private String status;
	
	private String website;
	private String cmUser;
	
	private String type;
	
	private SelectableName result = new SelectableName();
	
	public TaskUpdateRequest(String user, String taskId, String status, String website, String cmUser, String type) {
		super(344, false);
		this.user = user;
		this.taskId = taskId;
		this.status = status;
		this.website = website;
		this.type = type;
		this.cmUser = cmUser;
	}

	@Override
	protected void onResult(int status, String content, String note) {
		
		// Inside this method, status is the reply status parameter. It hides the status field,
		// which holds the task status sent in the body.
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
	public SelectableName getResult() {
		return this.result;
	}

	@Override
	protected void fillParams(JSONObject body) throws JSONException {
		
		body.put("user", user);
		body.put("taskid", taskId);
		// Here status is the field: the task status passed to the constructor, not a reply status.
		body.put("status", status);
		body.put("website", this.website);
		body.put("cmuser", this.cmUser);
		body.put("type", type);
	}

}
