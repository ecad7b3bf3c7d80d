/*
 * Sends protocol 707 with a numeric pType and two ids, all as strings. The constructor replaces a
 * null or empty pId or areaSysNo with "0", so both keys are always present.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductTypeRequest extends BaseRequest {
    private int pType;
    private String pId;
    private String areaSysNo;

    public ProductTypeRequest(Context context, int pType, String pId, String areaSysNo) {
        super(context);

        this.protocolType = 707;

        this.pType = pType;
        this.pId = pId;
        // For example, pId "" becomes "0", while "15" is kept as is.
        if (TextUtils.isEmpty(this.pId))
            this.pId = "0";

        this.areaSysNo = areaSysNo;
        if (TextUtils.isEmpty(this.areaSysNo))
            this.areaSysNo = "0";
    }

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // pType is sent as its decimal string, e.g. 2 becomes "2".
            jo.put("pType", Integer.toString(this.pType));
            // The wire key is "pID", with a capital D, not the field's spelling.
            jo.put("pID", this.pId);
            jo.put("areaSysNo", this.areaSysNo);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}
}
