/*
 * Requests one page for a baid by sending baid, page and page size as strings in a JSON body, with
 * the size under the key page_size. The values are fixed at construction, and onResult ignores the
 * response.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class BaidPageRequest extends BaseRequest {
	private String baid;
	private String page;
	private String pageSize;
	
	public BaidPageRequest(Context context, String baid, String page, String pageSize) {
		super(context);
		this.baid = baid;
		this.page = page;
		this.pageSize = pageSize;
		this.protocolType = 138;
	}

	@Override
	public void onResult(int protocolReturn, ResponseParser parser, String serviceTime) {

	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();

		try {
			// A null argument is dropped from the object rather than sent as JSON null.
			body.put("baid", baid);
			body.put("page", page);
			body.put("page_size", pageSize);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}

		return body.toString();
	}
}
