/*
 * Requests a page of data for one customer by sending customer_id, page and pagesize in a JSON
 * body built from values fixed at construction.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class CustomerPageRequest extends BaseRequest {
	
	private String customerId;
	private String page;
	private String pageSize = "20";
	
	public CustomerPageRequest(Context context, String customerId,String page,String pageSize) {
		super(context);
		this.customerId = customerId;
		this.page = page;
		// A null or empty pageSize keeps the default: passing "" sends pagesize 20, while passing
		// "50" sends 50.
		if(!TextUtils.isEmpty(pageSize)) {
			this.pageSize = pageSize;
		}
		this.protocolType = 139;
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
			body.put("customer_id", customerId);
			body.put("page", page);
			// The size goes out as a string, not as a JSON number.
			body.put("pagesize", pageSize);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		
		return body.toString();
	}
}
