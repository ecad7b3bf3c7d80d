/*
 * Turns a ProductSummary into a protocol-704 cart body sent as TYPE_DIRECT. Four header fields
 * come from the summary, and each ProdDetail2 item becomes one entry of the "prodInfos" array. The
 * public buildBody wraps the private builder, so a JSONException is logged and "{}" is sent
 * instead.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.component.protocol.datamodle.ProdDetail2;
import net.zenvotro.component.protocol.p7xx.model.ProductSummary;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartRequest extends BaseRequest {
    private ProductSummary cart;
    private String newFlag;

	public CartRequest(Context context,  ProductSummary cart, String newFlag) {
        super(context);
        
		this.protocolType = 704;
		this.cart = cart;
		this.newFlag = newFlag;
	}

    /**
     * Each wire key is filled from the getter on its line: title goes out as "isShow", subtitle as
     * "carType", tag as "opType" and footer as "custId". Keep these pairings when changing either
     * side.
     */
    private JSONObject buildBody(ProductSummary cart) throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put("isShow", cart.getTitle());
        jo.put("carType", cart.getSubtitle());
        jo.put("opType", cart.getTag());
        jo.put("custId", cart.getFooter());

        JSONArray jsonArray = new JSONArray();
        // A null item list still sends an empty "prodInfos" array rather than leaving the key out.
        if (cart.getItems() != null) {
            for (ProdDetail2 item : cart.getItems()) {
                JSONObject jc = new JSONObject();
                jc.put("prodId", item.getProdId());
                jc.put("carId", item.getCode());
                jc.put("prodType", item.getSpec());
                jc.put("prodCode", item.getUnit());
                jc.put("prodNum", item.getPrice());
                jc.put("isChoose", item.getStock());

                // The three optional item fields are added only when non-empty, so an item with a
                // blank dealerId carries no "dealerId" key; remark is sent as "unityName" and
                // extra as "unitycount".
                if (!TextUtils.isEmpty(item.dealerId))
                    jc.put("dealerId", item.dealerId);

                if (!TextUtils.isEmpty(item.remark))
                    jc.put("unityName", item.remark);

                if (!TextUtils.isEmpty(item.extra))
                    jc.put("unitycount", item.extra);
                jsonArray.put(jc);
            }
        }

        // Any non-empty newFlag, whatever its text, sends "isNew" as "1"; a null or "" flag leaves
        // the key out.
        if (!TextUtils.isEmpty(newFlag))
            jo.put("isNew", "1");

        jo.put("prodInfos", jsonArray);

        return jo;
    }

	@Override
	public int getType() {
		return TYPE_DIRECT;
	}
	
	@Override
	public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            // If the builder throws partway, jo stays the empty object created above, so a partly
            // built body is never sent.
            jo = buildBody(cart);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

}
