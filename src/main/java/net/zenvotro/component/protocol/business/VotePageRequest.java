/*
 * Builds one page of a vote listing under protocolType 191. Setters supply the page, target type,
 * target id and vote type, and the page size defaults to "20". buildBody sends all five as
 * strings, and onResult ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class VotePageRequest extends BaseRequest {


	private String targetType;
	private String targetId;
	private String voteType;

	private String page;
	/**
	 * The page size is kept as a string, and setPageSize replaces it only with a non-empty value.
	 */
	private String pageSize = "20";
	
	/**
	 * 分页
	 */
	public VotePageRequest(Context context) {
		super(context);
		protocolType = 191;
	}
	
	@Override
	public void onResult(int statusCode, ResponseParser parser,
			String tradeNo) {
		
	}

	/**
	 * Stores the page as given; if this is never called, "page" is omitted from the body.
	 */
	public void setPage(String pageNext) {
		this.page = pageNext;
	}

	@Override
	public int getType() {
        return TYPE_PROTOCOL;
	}
	
	/**
	 * 设置默认的分页大小
	 */
	public void setPageSize(String pageSize) {
		// null or "" keeps the current size, so setPageSize("") leaves "20" in place.
		if (!TextUtils.isEmpty(pageSize)) {
			this.pageSize = pageSize;
		}
	}

	@Override
	public String buildBody() {
		JSONObject jo = new JSONObject();
		try {
			
			// pageSize can never be null, so "pagesize" is always present; the other four keys
			// appear only when they are set.
			jo.put("page", page);
			jo.put("pagesize", pageSize);
			jo.put("targettype", targetType);
			jo.put("targetid", targetId);
			jo.put("votetype", voteType);
			
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return jo.toString();
	}

	public void setTargetType(String targetType){
		this.targetType = targetType;
	}
	
	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public void setVoteType(String voteType) {
		this.voteType = voteType;
	}
}
