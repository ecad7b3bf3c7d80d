/*
 * Builds a protocol-383 body holding a ctype, user and page as JSON strings, and on a reply with
 * parser error 0 wraps the parser content in an ActivityPage that getResult returns. The isNew
 * flag is never sent; it is only passed to the ActivityPage constructor.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.component.protocol.datamodle.ActivityPage;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class CtypeRequest extends BaseRequest {

	private ActivityPage result;
	private String usr;
	private String ctype;
	private String page;
	private boolean isNewFlag;

	public CtypeRequest(Context context, String user, String ctype, int currentPage, boolean isNew) {
		super(context);
		this.protocolType = 383;
		this.usr = user;
		this.ctype = ctype;
		// The page is kept as its decimal string, so page 3 goes out as "3" rather than the number
		// 3.
		this.page = String.valueOf(currentPage);
		this.isNewFlag = isNew;
	}
	
	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("ctype", this.ctype);
			jo.put("usr", this.usr);
			jo.put("page", this.page);
 		} catch (Exception ex) {
			Logger.timeTraceArgs(ex.getMessage());
		}
		return jo.toString();
	}

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
		// The check reads parser.error, not the error argument; on any nonzero value result keeps
		// its earlier value, which is null until a reply succeeds.
		if (parser.error == 0) {
			result = new ActivityPage(parser.content, this.isNewFlag);
		}
	}
	
	public ActivityPage getResult() {
		return this.result;
	}
}
