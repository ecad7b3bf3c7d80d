/*
 * Creates a tree node under protocolType 197 by sending a tree code, baId, customer id and title.
 * The five-argument constructor chains to the one-argument form, which sets the protocol type.
 * onResult ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class TreeNodeCreateRequest extends BaseRequest {
	
	private String treeCode;
	private String customerId;
	private String baId;
	private String title;

	public TreeNodeCreateRequest(Context context) {
		super(context);
		protocolType = 197;
		
	}
	
	/**
	 * The parameters run treeCode, baId, customerId, title. All are strings, so swapped arguments
	 * still compile.
	 */
	public TreeNodeCreateRequest(Context context, 
			String treeCode, String baId,
			String customerId, String title) {
		this(context);
		this.treeCode = treeCode;
		this.baId = baId;
		this.customerId = customerId;
		this.title = title;
	}


	@Override
	public void onResult(int statusCode, ResponseParser parser,
			String tradeNo) {
	}

	@Override
	public int getType() {
        return TYPE_PROTOCOL;
	}
	
	@Override
	public String buildBody() {
		JSONObject jo = new JSONObject();
		try {
			// put drops null fields, so the one-argument constructor alone yields an empty {}
			// body.
			jo.put("treecode", treeCode);
			jo.put("baid", baId);
			jo.put("customerId", customerId);
			jo.put("title", title);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		return jo.toString();
	}
}
