/*
 * Sends protocol 720 asking for one page of entries filtered by a category number and a city id,
 * with an optional code. The constructor takes pageSize before pageNo, the reverse of their order
 * in the body.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiListRequest extends BaseRequest {

    private final static String TAG = PoiListRequest.class.getSimpleName();

    private String categorySysNo;
    private String cityId;
    private String poiCode;
    private int pageNo;
    private int pageSize;

    /**
     * Parameter order is pageSize then pageNo; swapping them at a call site would send page 20 of
     * size 1 instead of page 1 of size 20.
     */
    public PoiListRequest(Context context, String categorySysNo,
            String cityId, String poiCode, int pageSize, int pageNo) {
        super(context);

        this.protocolType = 720;

        this.categorySysNo = categorySysNo;
        this.cityId = cityId;
        this.poiCode = poiCode;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // A null categorySysNo makes org.json drop this key, whereas cityId below is coerced
            // to "" and always sent.
            jo.put("categorySysno", this.categorySysNo);

            // 如果cityid为null的话，设置为空
            jo.put("cityId", this.cityId == null ? "" : this.cityId);
            // The page number goes out under "currentPageNo".
            jo.put("currentPageNo", Integer.toString(this.pageNo));
            jo.put("pageSize", Integer.toString(this.pageSize));
            // poiCode is left out when null or empty rather than sent as "".
            if (!TextUtils.isEmpty(this.poiCode))
                jo.put("poiCode", this.poiCode);
        } catch (JSONException ex) {
            Logger.error(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}
}
