/*
 * Sends a customer id, a remark and a list of tags. buildBody copies each tag into a new JSON
 * array so the body carries them under the tags key. onResult ignores the response.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerTagsRequest extends BaseRequest {
	
	private List<String> tags;
	
	private String remark;
	
	private String customerId;
	
	public CustomerTagsRequest(Context context, String customerId, String remark, List<String> tags) {
		super(context);
		this.customerId = customerId;
		this.remark = remark;
		this.tags = tags;
		this.protocolType = 137;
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
		JSONArray tagsJSON = new JSONArray();

		try {
			body.put("customer_id", customerId);
			body.put("remark", remark);
			// A null or empty list still yields a tags key holding an empty array, while a list of
			// a and b yields ["a","b"] in list order.
			if(tags != null && tags.size() > 0) {
				for(String tag : tags) {
					tagsJSON.put(tag);
				}
			}
			body.put("tags", tagsJSON);
		} catch (Exception e) {
			Logger.timeTraceArgs(e.getMessage());
		}
		
		return body.toString();
	}

}
