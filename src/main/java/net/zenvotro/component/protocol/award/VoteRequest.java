/*
 * Describes a vote on a target. Setters fill the user id, target type, target id, vote type and
 * comment, and buildBody writes them into a JSON object under lowercase keys. The setters must run
 * before the body is built, and any left unset are omitted because put drops null values. onResult
 * ignores the response.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class VoteRequest extends BaseRequest {

	private String userId;

	private String targetType;

	private String targetId;

	private String voteType;

	private String comment;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setTargetType(String targetType) {
		this.targetType = targetType;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public void setVoteType(String voteType) {
		this.voteType = voteType;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	public VoteRequest(Context context) {
		super(context);
		this.protocolType = 426;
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
			body.put("votetype", voteType);
			body.put("comment", comment);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return body.toString();
	}

}
