/*
 * Sends a schedule operation under protocol type 448. The body holds baid and operation, each
 * optional counter id, date, time or schedule id that is non-empty, and a JSON array of schedule
 * ids when that list is non-empty. onResult ignores the response.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

public class ScheduleQuery extends BaseRequest {
	private String baId;
	private String counterId;
	private String startDate;
	private String endDate;
	private String startTime;
	private String endTime;
	private String operation;
	private String scheduleId;
	private List<String> scheduleIds;
	
	public ScheduleQuery(Context context, String baid, String counterID, String startDate, String endDate, String startTime, String endTime, String operation, String scheduleID, List<String> scheduleIDs) {
		super(context);
		
		this.protocolType = 448;
		
		this.baId = baid;
		this.counterId = counterID;
		this.startDate = startDate;
		this.endDate = endDate;
		this.startTime = startTime;
		this.endTime = endTime;
		this.operation = operation;
		this.scheduleId = scheduleID;
		this.scheduleIds = scheduleIDs;
	}
	
	@Override
	public void onResult(int errorCode, ResponseParser response, String msg) {
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		
		try {
			// These two keys are put without checks, but org.json's put removes a key whose value
			// is null, so a null value still leaves its key out.
			body.put("baid", this.baId);
			body.put("operation", this.operation);
			
			// TextUtils.isEmpty treats both null and "" as empty, so an empty string is omitted
			// rather than sent.
			if (!TextUtils.isEmpty(this.counterId)) {
				body.put("counterID", this.counterId);
			}
			
			if (!TextUtils.isEmpty(this.startDate)) {
				body.put("startDate", this.startDate);
			}
			
			if (!TextUtils.isEmpty(this.endDate)) {
				body.put("endDate", this.endDate);
			}
			
			if (!TextUtils.isEmpty(this.startTime)) {
				body.put("startTime", this.startTime);
			}
			
			if (!TextUtils.isEmpty(this.endTime)) {
				body.put("endTime", this.endTime);
			}
			
			if (!TextUtils.isEmpty(this.scheduleId)) {
				body.put("scheduleID", this.scheduleId);
			}
			
			// A null or empty list sends no scheduleIDs key rather than an empty array; a list of
			// "7" and "9" becomes ["7","9"], kept in list order.
			if (this.scheduleIds != null && this.scheduleIds.size() > 0) {
				JSONArray array = new JSONArray();
				
				for (String id : this.scheduleIds) {
					array.put(id);
				}
				
				body.put("scheduleIDs", array);
			}
		} catch (Exception ex) {
			// After an exception the body is still returned, with the keys put before it.
			Logger.timeTraceArgs(TAG, ex.getMessage());
		}
		
		return body.toString();
	}

}
