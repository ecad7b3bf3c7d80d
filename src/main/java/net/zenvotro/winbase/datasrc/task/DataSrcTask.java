/*
 * Builds the JSON body of a protocol request for a data source. A DataSrcRequest passed in is sent
 * as is. Without one, the body comes from the task's own fields, and which keys it holds depends
 * on the dataSrc name. The result is ignored.
 */
package net.zenvotro.winbase.datasrc.task;

import android.content.Context;

import java.util.Locale;

import net.zenvotro.winbase.datasrc.model.DataSrcRequest;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSrcTask extends BaseRequest{
	
	private DataSrcRequest request;
	
	private String dataSrc;
	private String customerId;
	private String pageSize;
	private String page;
	private String op;
	
	
	private int storeId;

	public DataSrcTask(Context context,DataSrcRequest request) {
		super(context);
		protocolType = 399;
		this.request = request;
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		if(request != null){
			return request.getJson().toString();
		}else{
			JSONObject json = new JSONObject();
			try {
				// Only these three names add keys; any other name yields the empty body {}.
				if(dataSrc.equals("DEALER_PRICETYPE")){
					json.put("datasrc",dataSrc);
					json.put("customer_id", customerId);
					json.put("op","1");
				}else if(dataSrc.equals("CRM_STORE_BRAND_DEALER")){
					json.put("datasrc",dataSrc);
					json.put("customer_id", customerId);
					json.put("op",op);
					// Same language rule as DataSrcRequest.getLang: a Chinese locale gives zh_CN,
					// anything else en_US.
					if(Locale.getDefault().getLanguage().equals("zh")) {
					    json.put("lang", "zh_CN");
		            } else {
		                json.put("lang", "en_US");
		            }
					json.put("pagesize", pageSize) ;
					json.put("page", page) ;
				}else if(dataSrc.equals("STORE_DETAIL")){
					json.put("datasrc",dataSrc);
					json.put("customer_id", customerId);
					// Sent as a string, so storeId 12 becomes "12".
					json.put("storeId",storeId +"");
				}
			} catch (JSONException e) {
				// A JSON error is logged, and whatever keys were already added are still sent.
				Logger.timeTraceArgs(TAG, e.getMessage());
			}
			return json.toString();
		}
	}

	@Override
	public void onResult(int result, ResponseParser response, String info) {
		
	}
	
}
