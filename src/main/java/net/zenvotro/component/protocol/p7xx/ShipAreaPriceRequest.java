/*
 * Serializes a ProductSection into a protocol-733 body: title, subtitle, description and image URL
 * fill the shipping, area, user and coupon keys, and each ProdInfo becomes an entry of
 * "productInfos". The public buildBody calls the private builder and sends "{}" if a JSONException
 * is thrown.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.component.protocol.datamodle.ProdInfo;
import net.zenvotro.component.protocol.p7xx.model.ProductSection;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipAreaPriceRequest extends BaseRequest {

    private ProductSection priceInfo;

	public ShipAreaPriceRequest(Context context, ProductSection priceInfo) {
		super(context);
        
		this.protocolType = 733;
		this.priceInfo = priceInfo;
	}
	
    private JSONObject buildBody(ProductSection priceInfo) throws JSONException {
        JSONObject jo = new JSONObject();

        // Each key is filled from the getter on its line: title as "shipSysNo", subtitle as
        // "areaSysNo", description as "userId" and image URL as "couponCode".
        jo.put("shipSysNo", priceInfo.getTitle());
        jo.put("areaSysNo", priceInfo.getSubtitle());
        jo.put("userId", priceInfo.getDescription());
        jo.put("couponCode", priceInfo.getImageUrl());

        JSONArray jsonArray = new JSONArray();
        if (priceInfo.getProducts() != null) {
            for (ProdInfo prodInfo : priceInfo.getProducts()) {
                JSONObject jc = new JSONObject();
                // Concatenating with "" turns the count into a string, e.g. 3 becomes "3",
                // whatever type getProdNum returns.
                jc.put("prodNum", ""+prodInfo.getProdNum());
                jc.put("prodCode", prodInfo.getProdCode());
                jc.put("usePromSysNo", prodInfo.getRemark());
                jc.put("isChoose", prodInfo.getCheckOut());
                jsonArray.put(jc);
            }
        }

        // The array key is "productInfos" here, not the "prodInfos" of the cart and coupon bodies,
        // and it is sent even when empty.
        jo.put("productInfos", jsonArray);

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
            // On an exception jo keeps the empty object, so a partly built body is never sent.
            jo = buildBody(this.priceInfo);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

}
