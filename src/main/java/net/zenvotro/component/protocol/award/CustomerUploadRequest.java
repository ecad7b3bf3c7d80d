/*
 * Uploads customer data. The customer JSON array, the file name and a message channel go into the
 * JSON body, while the byte array passed in is returned separately by getFileBytes. The message
 * channel comes from the MSG_CHANNEL config property and is read once, in the constructor.
 * onResult ignores the response.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import net.zenvotro.winbase.store.ConfigProperties;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerUploadRequest extends BaseRequest {
	
	private JSONArray customer;
	
	private byte[] uploadData;
	
	private String counterQuantity;
	
	private String uploadFile;
	
	private String channel;
	
	private String custUniversity;
	
	private String custCollege;
	
	private String custEnterYear;
	
	private String custMajors;
	
	private String msgChannel;

	public CustomerUploadRequest(Context context, JSONArray customer, byte[] uploadData, String uploadFile) {
		super(context);
		this.protocolType = 412;
		this.customer = customer;
		this.uploadData = uploadData;
		this.uploadFile = uploadFile;
		// Because this is read at construction, a later change to the property does not reach a
		// request that was already built.
		this.msgChannel = ConfigProperties.getInstance().getProperty("MSG_CHANNEL");
	}

	@Override
	public void onResult(int protocolType, ResponseParser response, String content) {

	}

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}

	@Override
	public byte[] getFileBytes() {
		return uploadData;
	}

	@Override
	public String buildBody() {
		JSONObject body = new JSONObject();

		try {
			// Fields still null here are left out of the object, because put removes the key for a
			// null value, so the body can hold fewer than the nine keys listed.
			body.put("customer", customer);
			body.put("uploadFile", uploadFile);
			body.put("custUniversity", custUniversity);
			body.put("custCollege", custCollege);
			body.put("custMajors", custMajors);
			body.put("custEnterYear", custEnterYear);
			body.put("channel", channel);
			body.put("counterQuantity", counterQuantity);
			body.put("msgchl", msgChannel);
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}

		return body.toString();
	}
}
