/*
 * Request for protocol 751 that carries no parameters: buildBody always returns the text of an
 * empty JSON object, {}, and the result callback ignores the response.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class EmptyRequest2 extends BaseRequest {

    public EmptyRequest2(Context context) {
        super(context);

        protocolType = 751;
    }

    @Override
    public void onResult(int status, ResponseParser response, String errMsg) {

    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        return new JSONObject().toString();
    }

}
