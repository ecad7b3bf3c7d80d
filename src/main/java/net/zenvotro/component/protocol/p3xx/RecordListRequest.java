/*
 * Sends protocol 339 with a list of record ids and a type. It then turns the reply's records array
 * into JobsGroup entries, each with an optional list of JobsLayer tasks, and appends them to a
 * GroupListHolder. Each response key is copied only when it is present, so a missing key leaves
 * that group or layer field at its default. While it parses, it also overwrites the request's own
 * fields with the last values read; some of those fields are public.
 */
package net.zenvotro.component.protocol.p3xx;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.GroupListHolder;
import net.zenvotro.component.protocol.datamodle.JobsGroup;
import net.zenvotro.component.protocol.datamodle.JobsLayer;
import net.zenvotro.component.protocol.datamodle.M339Recordids;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordListRequest extends BaseProtocolRequest {

	/**
	 * filled uploading request
	 */
	private M339Recordids recordIds;
	
	/**
	 * filled result
	 */
	private GroupListHolder records = new GroupListHolder();
	
	private String recordCode;
	private String number;
	private String score;
	public String treeCode;
	public String questionScore;
	public String seq;
	public String type;
	
	/**
	 * 是否可以分享
	 */
	public String isShare; 
	
	/**
	 * 积分
	 */
	public String shareScore;
	
	/**
	 * construction function
	 */
	public RecordListRequest() {
		super(339, false);
		this.recordIds = new M339Recordids();
	}
	
	public void setRecordIds(M339Recordids m339Recordids) {
		this.recordIds = m339Recordids;
	}

	@Override
	protected void fillParams(JSONObject body) throws IllegalAccessException, JSONException {
		
		// The ids are converted with JsonHelper.toJsonArray, and type comes from the same
		// M339Recordids object, so setRecordIds replaces both.
		body.put("recordids", JsonHelper.toJsonArray(this.recordIds.recordids));
		body.put("type", this.recordIds.type);
	}

	@Override
	protected void onResult(int status, String content, String note) {
		
		if (status == 0) {
			try {
				JSONObject jsonObject = new JSONObject(content);
				// getJSONArray throws when records is missing, and control then goes to the catch
				// with no groups added.
				JSONArray jsonTaskAry = jsonObject.getJSONArray("records");
				
				for (int i = 0; i < jsonTaskAry.length(); i++) {
					JobsGroup obj = new JobsGroup();
					JSONObject jsonObj = jsonTaskAry.getJSONObject(i);
					// Response keys map onto the JobsGroup fields as follows: record_code to id,
					// number to name, score to title, isshare to icon and share_score to remark.
					if (jsonObj.has("record_code")) {
						this.recordCode = jsonObj.optString("record_code");
						obj.id = this.recordCode;
					}
					if (jsonObj.has("number")) {
						this.number = jsonObj.optString("number");
						obj.name = this.number;
					}
					if (jsonObj.has("score")) {
						this.score = jsonObj.optString("score");
						obj.title = this.score;
					}
					
					if (jsonObj.has("isshare")) {
						this.isShare = jsonObj.optString("isshare");
						obj.icon = this.isShare;
					}
					
					if (jsonObj.has("share_score")) {
						this.shareScore = jsonObj.optString("share_score");
						obj.remark = this.shareScore;
					}
					
					// Without task_list, the group's layers field is left untouched.
					if(jsonObj.has("task_list")){
						JSONArray taskArray = jsonObj.getJSONArray("task_list");
						List<JobsLayer> list = new ArrayList<JobsLayer>();
						for (int j = 0; j < taskArray.length(); j++) {
							JobsLayer jobsLayer = new JobsLayer();
							JSONObject taskObj = taskArray.getJSONObject(j);
							if (taskObj.has("treecode")) {
								this.treeCode = taskObj.optString("treecode");
								jobsLayer.treeCode = this.treeCode;
							}
							if (taskObj.has("seq")) {
								this.seq = taskObj.optString("seq");
								jobsLayer.seq = this.seq;
							}
							if (taskObj.has("question_score")) {
								this.questionScore = taskObj.optString("question_score");
								jobsLayer.questionScore = this.questionScore;
							}
							if (taskObj.has("type")) {
								this.type = taskObj.optString("type");
								jobsLayer.type = this.type;
							}
							// isShare and shareScore are also written at task level. After
							// parsing, they hold the value from whichever record or task was read
							// last with that key.
							if (taskObj.has("isshare")) {
								this.isShare = taskObj.optString("isshare");
								jobsLayer.isShare = this.isShare;
							}
							if (taskObj.has("share_score")) {
								this.shareScore = taskObj.optString("share_score");
								jobsLayer.shareScore = this.shareScore;
							}
							list.add(jobsLayer);
							// The same list object is assigned on every pass, so after the loop
							// layers holds all the tasks. With an empty task_list, layers is never
							// set.
							obj.layers = list;
						}
					}
					this.records.groups.add(obj);
				}
			} catch (Exception e){
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * return result
	 * @return
	 */
	public GroupListHolder getRecords() {
		return this.records;
	}

}
