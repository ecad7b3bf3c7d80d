/*
 * Requests one page of tasks for a user under protocol 333, sending userId, page and pageSize as
 * the strings it was given. The reply is not read here, because onResult is empty.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class TaskPageRequest extends BaseRequest {

	public static final String TAG = TaskPageRequest.class.getSimpleName();
	
	private String userId = null;
	
	private String page = "0";
	
	private String pageSize = "20";
	
	public TaskPageRequest(Context context, String userId, String page, String pageSize) {
		super(context);
		this.page = page;
		this.pageSize = pageSize;
		this.userId = userId;
		this.protocolType = 333;
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	protected String getAppKey() {
		// Supplies the app key from the appInfo field inherited from BaseRequest.
		return this.appInfo.getAppKey();
	}

	@Override
	public String buildBody() {
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("userId", userId);
			// The constructor always overwrites page and pageSize, so their initial values of 0
			// and 20 are never sent.
			jsonObj.put("page", page);
			jsonObj.put("pageSize", pageSize);
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}

		return jsonObj.toString();
	}

	@Override
	public void onResult(int error, ResponseParser parser, String jobId) {
		
	}

}
