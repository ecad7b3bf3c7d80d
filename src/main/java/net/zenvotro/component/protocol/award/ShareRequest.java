/*
 * Describes a share action. Setters fill the user id, target type, target id and share source, and
 * buildBody writes them into a JSON object under lowercase keys, with share_src for the source. A
 * setter that is never called leaves its key out, because put drops null values. onResult ignores
 * the response.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class ShareRequest extends BaseRequest {

	private String userId;

	private String targetType;

	private String targetId;
	
	private String shareSrc;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}
	
	public void setShareSrc(String shareSrc) {
		this.shareSrc = shareSrc;
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	public ShareRequest(Context context) {
		super(context);
		this.protocolType = 425;
	}

	@Override
	public void onResult(int protocolReturn, ResponseParser parser, String serviceTime) {
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();

		try {
			body.put("userid", userId);
			body.put("targetid", targetId);
			body.put("targettype", targetType);
			body.put("share_src", shareSrc);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return body.toString();
	}

}
