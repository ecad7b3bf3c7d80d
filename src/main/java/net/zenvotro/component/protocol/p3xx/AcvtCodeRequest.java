/*
 * Builds the body for protocol 376 as a JSON object with one field, the code passed to the
 * constructor, and reports its type as TYPE_PROTOCOL. The reply is not read, because onResult is
 * empty.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * acvt code request
 *
 */
public class AcvtCodeRequest extends BaseRequest {

	/**
	 * acvt code
	 */
	private String acvtCode;

	/**
	 * Construction function
	 * @param context
	 * @param acvtCode
	 */
	public AcvtCodeRequest(Context context, String acvtCode) {
		super(context);

		// This is the protocol number the request goes out under. It is set after super(context),
		// so it replaces any value the base constructor assigned.
		this.protocolType = 376;

		this.acvtCode = acvtCode;
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {

		JSONObject jobj = new JSONObject();

		try {
			// A null code makes JSONObject.put remove the key instead of failing, so the body is
			// then empty. A JSONException here is only logged, and the body is still returned.
			jobj.put("acvtCode", this.acvtCode);
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}

		return jobj.toString();
	}

	@Override
	public void onResult(int error, ResponseParser parser, String jobId) {

	}
}
