/*
 * Converts a ProductCollection into a protocol-734 body. The collection's title and subtitle
 * become "custId" and "couponNo", and each ProdInfo becomes an entry in "prodInfos". The public
 * buildBody calls the private builder and falls back to "{}" when it throws a JSONException.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.component.protocol.datamodle.ProdInfo;
import net.zenvotro.component.protocol.p7xx.model.ProductCollection;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponProductRequest extends BaseRequest {

    private ProductCollection couponInfo;

	public CouponProductRequest(Context context, ProductCollection couponInfo) {
		super(context);

		this.protocolType = 734;
		this.couponInfo = couponInfo;
	}

    private JSONObject buildBody(ProductCollection couponInfo) throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put("custId", couponInfo.getTitle());
        jo.put("couponNo", couponInfo.getSubtitle());

        // A null product collection yields an empty array, so "prodInfos" is always present.
        JSONArray jsonArray = new JSONArray();
        if (couponInfo.getProdCollection() != null) {
            for (ProdInfo prodInfo : couponInfo.getProdCollection()) {
                JSONObject jc = new JSONObject();
                jc.put("prodNum", prodInfo.getProdNum());
                jc.put("prodCode", prodInfo.getProdCode());
                // The remark is sent under "usePromSysNo" and the check-out value under
                // "isChoose".
                jc.put("usePromSysNo", prodInfo.getRemark());
                jc.put("isChoose", prodInfo.getCheckOut());
                jsonArray.put(jc);
            }
        }

        jo.put("prodInfos", jsonArray);

        return jo;
    }

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}
	
	@Override
	public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // On an exception jo keeps the empty object, so no partial body goes out.
            jo = buildBody(this.couponInfo);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

}
