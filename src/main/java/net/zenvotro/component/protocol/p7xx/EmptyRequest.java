/*
 * Sends protocol 727 with the empty JSON object "{}" as its body, so the protocol number alone
 * identifies the call.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class EmptyRequest extends BaseRequest {

	public EmptyRequest(Context context) {
		super(context);

        this.protocolType = 727;
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

    @Override
    public String buildBody() {
        return new JSONObject().toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

}
