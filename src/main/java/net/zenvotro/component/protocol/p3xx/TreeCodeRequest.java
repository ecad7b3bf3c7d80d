/*
 * Sends protocol 381 with a body holding only the tree code under the key "treecode".
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class TreeCodeRequest extends BaseRequest {

	private String treeCode;
	
	public TreeCodeRequest(Context context, String treecode) {
		super(context);
		this.protocolType = 381;
		this.treeCode = treecode;
	}
	
	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject jo = new JSONObject();
		try {
			// org.json removes a key when put is given null, so a null tree code yields the empty
			// body "{}".
			jo.put("treecode", this.treeCode);
		} catch (Exception ex) {
			Logger.timeTraceArgs(ex.getMessage());
		}
		return jo.toString();
	}

	@Override
	public void onResult(int error, ResponseParser parser, String desc) {
		
	}

}
