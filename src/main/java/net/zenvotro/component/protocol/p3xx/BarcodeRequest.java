/*
 * Sends protocol 358 with a JSON body holding the task id, barcode and user given to the
 * constructor. The reply is not read, because onResult is empty. A null value leaves its key out,
 * since JSONObject.put removes a key whose value is null.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class BarcodeRequest extends BaseRequest {
	
	/**
	 * 任务ID
	 */
	private String taskId;
	
	/**
	 * 条码
	 */
	private String barcode;
	
	/**
	 * 用户ID
	 */
	private String user;
	
	/**
	 * Construction function
	 * @param context
	 */
	public BarcodeRequest(Context context, String user, String barcode, String taskId) {
		super(context);
		
		this.protocolType = 358;
		this.taskId = taskId;
		this.barcode = barcode;
		this.user = user;
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public void onResult(int error, ResponseParser parser, String jobId) {
		
	}
	
	@Override
	public String buildBody() {
		
		JSONObject jsonObj = new JSONObject();

		try {
			jsonObj.put("taskid", this.taskId);
			jsonObj.put("barcode", this.barcode);
			// The keys are the lowercase taskid, barcode and user. If any put throws, the keys
			// already added stay in the body and the exception is only logged.
			jsonObj.put("user", this.user);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}

		return jsonObj.toString();
	}

}
