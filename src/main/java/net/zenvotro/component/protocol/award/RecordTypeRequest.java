/*
 * Sends a record id, a type and a user id as a JSON body. When the response arrives, onResult logs
 * a debug message for each error code it recognizes. The full constructor delegates to the
 * context-only one, so the protocol type is set in one place.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class RecordTypeRequest extends BaseRequest {

	private String recordId;

	private String type;

	private String userId;

	public RecordTypeRequest(Context context, String id, String type, String userId) {
		// Chaining to this(context) runs super(context) and the protocol type assignment before
		// the three fields are stored.
		this(context);
		this.recordId = id;
		this.type = type;
		this.userId = userId;
	}

	public RecordTypeRequest(Context context) {
		super(context);
		this.protocolType = 428;
	}

	@Override
	public void onResult(int protocolType, ResponseParser response, String content) {
		// Any code other than the five listed falls through and logs nothing.
		switch (response.error) {
		case 0:
			Logger.debugObjects(TAG, "success");
			break;
		case 42801:
			Logger.debugObjects(TAG, "network error");
			break;
		case 42802:
			Logger.debugObjects(TAG, "once per day");
			break;
		case 42803:
			Logger.debugObjects(TAG, "once per person");
			break;
		case 42804:
			Logger.debugObjects(TAG, "anonymoue denied");
			break;
		}
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	@Override
	public String buildBody() {
		JSONObject record = new JSONObject();
		try {
			record.put("id", recordId);
			record.put("type", type);
			record.put("userid", userId);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return record.toString();
	}

}
