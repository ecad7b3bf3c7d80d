/*
 * Sends protocol 702 with a category code and level, both as strings, after the constructor has
 * normalized them.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryRequest extends BaseRequest {

    private String catCode;
    private int catLevel;

    public CategoryRequest(Context context, String catCode, int catLevel) {
        super(context);

        this.catCode = catCode;
        // A null or empty code becomes "-1", so the body always carries a code.
        if (TextUtils.isEmpty(catCode))
            this.catCode = "-1";

        this.catLevel = catLevel;
        // Levels below 1 are raised to 1; e.g. 0 or -2 are sent as "1", while 3 stays "3".
        if (this.catLevel < 1)
            this.catLevel = 1;

        this.protocolType = 702;
    }

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("catCode", this.catCode);
            jo.put("catLevel", Integer.toString(this.catLevel));
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

}
