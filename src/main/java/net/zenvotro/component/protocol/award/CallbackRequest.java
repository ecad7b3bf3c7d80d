/*
 * Holds a callback result string plus a source id and type. buildBody sends the callbackResult
 * string itself as the body, with no JSON wrapping. A successful response replaces that string, so
 * later builds and getCallbackResult see the server's content.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

public class CallbackRequest extends BaseRequest {
	private String callbackResult;
	
	private String sourceId;
	
	private String sourceType;
	
	public CallbackRequest(Context context, String callbackResult,
			String sourceId, String sourceType) {
		super(context);
		this.protocolType = 438;
		this.callbackResult = callbackResult;
		this.sourceId = sourceId;
		this.sourceType = sourceType;
	}

	@Override
	public void onResult(int protocolType, ResponseParser response,
			String content) {
		// Only a response for this request's own protocol type with error 0 updates the stored
		// result; any other response leaves the value passed to the constructor.
		if(protocolType == this.protocolType && response.error == 0) {
			callbackResult = response.content;
		}
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	@Override
	public String buildBody() {
		return callbackResult;
	}

	public String getCallbackResult() {
		return callbackResult;
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getSourceType() {
		return sourceType;
	}
	
}
