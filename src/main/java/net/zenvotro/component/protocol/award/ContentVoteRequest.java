/*
 * Sends a vote on a piece of content, with the votes nested as a JSON array under the vote key.
 * Besides the usual buildBody override, submit sends the request itself through the inherited
 * protocol manager and returns the parsed response to the caller. onResult only logs the message
 * for the response's error code, whether or not that code is zero.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentVoteRequest extends BaseRequest {
	private String contentId;
	
	private String content;
	
	private String customerId;
	
	private JSONArray vote;

	public ContentVoteRequest(Context context, String contentId, String content,
			String customerId, JSONArray vote) {
		super(context);
		this.protocolType = 436;
		this.contentId = contentId;
		this.content = content;
		this.customerId = customerId;
		this.vote = vote;
	}

	@Override
	public void onResult(int protocolReturn, ResponseParser parser,
			String serviceTime) {
		Logger.timeTraceArgs(TAG, ErrorCodes.getErrorMessage(parser.error));
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();
		
		try {
			body.put("contentId", contentId);
			body.put("content", content);
			body.put("customerId", customerId);
			// The JSONArray is held by reference, so any change the caller makes to it before
			// buildBody runs shows up in the body.
			body.put("vote", vote);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return body.toString();
	}

	public String getContentId() {
		return contentId;
	}
	
	/**
	 * Sends through the protocol manager on the calling thread, with a body built at call time.
	 * The literal 436 must match the protocolType set in the constructor.
	 */
	public ResponseParser submit() {
		return super.protocolManager.sendRequest(super.appInfo.getServerUrl(), 436, super.appInfo.getAppKey(), this.buildBody());
	}
}
