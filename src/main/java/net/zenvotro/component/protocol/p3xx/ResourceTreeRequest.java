/*
 * Sends protocol 362 with a resource id and a tree code. When the parser error is zero, it builds
 * a MeetingInfo from the reply content. The result is null until a successful reply arrives, and a
 * later reply with an error keeps the previous value.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.component.protocol.datamodle.MeetingInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceTreeRequest extends BaseRequest {
	
	private static final String TAG = ResourceTreeRequest.class.getSimpleName();

	/**
	 * 资源ID
	 */
	private String resId = null;
	
	/**
	 * Tree code
	 */
	private String treeCode = null;
	
	/**
	 * filled result
	 */
	private MeetingInfo result;

	/**
	 * Construction function
	 * @param context
	 */
	public ResourceTreeRequest(Context context, String resId, String treeCode) {
		super(context);

		this.protocolType = 362;
		this.resId = resId;
		this.treeCode = treeCode;
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject jsonObj = new JSONObject();

		try {
		    // The keys are resId in camel case and treecode in lower case, and a null value leaves
		    // its key out of the body.
		    jsonObj.put("resId", resId);
		    jsonObj.put("treecode", treeCode);
		} catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
		}

		return jsonObj.toString();
	}

	@Override
	public void onResult(int error, ResponseParser parser, String jobId) {
		
		// Success is judged by parser.error rather than the error argument, the same as in
		// MessagePageRequest.
		if (parser.error == 0) {

			this.result = new MeetingInfo(parser.content);
		}
	}
	
	/**
	 * return result
	 * @return
	 */
	public MeetingInfo getResult() {
		return this.result;
	}
}
