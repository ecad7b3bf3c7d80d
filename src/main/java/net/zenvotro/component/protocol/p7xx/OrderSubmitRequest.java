/*
 * Serializes an OrderDetail into a protocol-709 order submission sent as TYPE_DIRECT. The private
 * builder copies getter values to fixed wire keys and adds the lists and location fields only when
 * they are non-null. The public buildBody calls it and falls back to "{}" on a JSONException.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.component.protocol.p7xx.model.OrderDetail;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSubmitRequest extends BaseRequest {

    private OrderDetail orderInfo;

	public OrderSubmitRequest(Context context,  OrderDetail orderInfo) {
		super(context);
		this.protocolType = 709;
		this.orderInfo = orderInfo;
	}

    /**
     * Each key is filled from the getter on its line, e.g. getOrderNo goes out as "opType" and
     * getBackUrl as "areaSysNo"; these pairings are what the server receives, so keep each getter
     * on its key.
     */
    private JSONObject buildBody(OrderDetail orderInfo) throws JSONException {
        JSONObject jo = new JSONObject();

        // For the unguarded puts, a null from a getter makes org.json drop that key rather than
        // fail.
        jo.put("opType", orderInfo.getOrderNo());
        jo.put("orderNo", orderInfo.getOrderName());
        jo.put("userid", orderInfo.getOrderContent());
        jo.put("addressId", orderInfo.getOrderCost());

        jo.put("areaSysNo", orderInfo.getBackUrl());

        jo.put("shipSysNo", orderInfo.getResult());
        jo.put("paySysNo", orderInfo.getResultMsg());

        jo.put("invoiceSysNo", orderInfo.getPrepayId());
        jo.put("couponCode", orderInfo.getNonceStr());
        jo.put("note", orderInfo.getTimeStamp());

        jo.put("prodIds", orderInfo.getPackageName());
        jo.put("mobileType", orderInfo.getSign());
        jo.put("poi", orderInfo.getPayStatus());

        jo.put("spbill_create_ip", orderInfo.getPayType());
        jo.put("content", orderInfo.getPayDesc());
        jo.put("backurl", orderInfo.getPayUrl());

        jo.put("inviter", orderInfo.getSellerNote());
        jo.put("payinfo", orderInfo.getExtraNote());

        // The null checks leave a missing list or value out entirely; shop id is sent as
        // "latitude", shop name as "longitude", coupon code as "locationAccuracy" and coupon
        // description as "coordinateType".
        if(orderInfo.getOrderItems() != null)
            jo.put("carList", orderInfo.getOrderItems());

        if(orderInfo.getGiftList() != null)
            jo.put("dealerList", orderInfo.getGiftList());

        if(orderInfo.getCouponList() != null)
            jo.put("couponList", orderInfo.getCouponList());

        if(orderInfo.getShopId() != null)
            jo.put("latitude", orderInfo.getShopId());

        if(orderInfo.getShopName() != null)
            jo.put("longitude", orderInfo.getShopName());

        if(orderInfo.getCouponCode() != null)
            jo.put("locationAccuracy", orderInfo.getCouponCode());

        if(orderInfo.getCouponDesc() != null)
            jo.put("coordinateType", orderInfo.getCouponDesc());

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
            // If building throws partway, jo keeps the empty object, so no half-filled order is
            // sent.
            jo = buildBody(this.orderInfo);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

}
