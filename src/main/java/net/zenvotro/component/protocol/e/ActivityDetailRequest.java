/*
 * Asks for activity details for a customer under protocol 886 and turns the "activity" array of a
 * successful reply into ProdDetail entries, each with an optional list of dealers as OptionItem2
 * items. buildBody produces the request JSON, and onResult fills the holder created in the
 * constructor. getActivityList returns that same holder, so it is populated only after a reply
 * with error 0 has been handled.
 */
package net.zenvotro.component.protocol.e;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.OptionItem2;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.component.protocol.datamodle.SimpleListHolder;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetailRequest extends BaseRequest {
    private String customerId;
    private String activityId;

    /**
     * Created once per request; onResult appends to it and never clears it, so handling two
     * replies would list both sets of entries.
     */
    private SimpleListHolder activityList;

    /**
     * 获取活动详情
     */
    public ActivityDetailRequest(Context context, String customerId, String activityId) {
        super(context);
        this.activityList = new SimpleListHolder();
        this.protocolType = 886;
        this.customerId = customerId;
        this.activityId = activityId;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jsonObj = new JSONObject();
        try {
            // custId is always put, but org.json drops a key whose value is null, so a null
            // customerId leaves it out.
            jsonObj.put("custId", customerId);
            // actId is optional and is left out only when the id is null; an empty string is still
            // sent.
            if (activityId != null) {
                jsonObj.put("actId", activityId);
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jsonObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
        // A non-zero error leaves the list empty.
        if (resp.error == 0) {
            try {
                JSONArray jArray;
                // A reply without an "activity" array throws here, is logged, and adds nothing.
                jArray = (new JSONObject(resp.content)).getJSONArray("activity");
                if (jArray.length() > 0) {
                    for (int m = 0; m < jArray.length(); m++) {
                        // getJSONObject throws on an element that is not an object, which ends the
                        // loop; entries already added stay in the list.
                        JSONObject jObj = jArray.getJSONObject(m);
                        ProdDetail prodDetail = new ProdDetail();
                        // Reply fields go into ProdDetail setters by this fixed mapping, not by
                        // matching names: for example activitytime goes to originalPrice, longdesc
                        // to price and joinstoreid to tag. optString yields "" for missing keys,
                        // so absent fields become empty strings rather than null.
                        prodDetail.setCode(jObj.optString("activitiesid"));
                        prodDetail.setName(jObj.optString("activitiesname"));
                        prodDetail.setBrand(jObj.optString("activitiesimg"));
                        prodDetail.setImageUrl(jObj.optString("activitiesbgimg"));
                        prodDetail.setThumbnail(jObj.optString("activitiesdetailimg"));
                        prodDetail.setOriginalPrice(jObj.optString("activitytime"));
                        prodDetail.setStockCount(jObj.optString("shotdesc"));
                        prodDetail.setPrice(jObj.optString("longdesc"));
                        prodDetail.setDiscount(jObj.optString("treecode"));
                        prodDetail.setSku(jObj.optString("scanimage"));
                        prodDetail.setSortIndex(jObj.optString("discountreword"));
                        prodDetail.setSize(jObj.optString("productname"));
                        prodDetail.setColor(jObj.optString("scanpackageform"));
                        prodDetail.setUnit(jObj.optString("numrequire"));
                        prodDetail.setSpec(jObj.optString("scantime"));
                        prodDetail.setRating(jObj.optString("status"));
                        prodDetail.setCategory(jObj.optString("sku"));
                        prodDetail.setDescription(jObj.optString("modifynum"));
                        prodDetail.setExtra(jObj.optString("acttype"));
                        prodDetail.setNote(jObj.optString("joindealername"));
                        prodDetail.setSupplier(jObj.optString("joinstorename"));
                        prodDetail.setAttachment(jObj.optString("joindealerid"));
                        prodDetail.setTag(jObj.optString("joinstoreid"));
                        prodDetail.setRemark(jObj.optString("actcode"));
                        // Dealers are optional; promotions is set only when the array has at least
                        // one element and is otherwise left at ProdDetail's default.
                        JSONArray dealerArray = jObj.optJSONArray("dealers");
                        if (dealerArray != null && dealerArray.length() > 0) {
                            List<OptionItem2> dealers = new ArrayList<OptionItem2>();
                            for (int i = 0; i < dealerArray.length(); i++) {
                                JSONObject dealerObj = dealerArray.getJSONObject(i);
                                OptionItem2 item = new OptionItem2();
                                item.setCode(dealerObj.optString("dealerid"));
                                item.setLabel(dealerObj.optString("dealername"));
                                // Each dealer maps dealerid to code, dealername to label,
                                // telephone to value, and the key spelled "descrption" to unit.
                                item.setValue(dealerObj.optString("telephone"));
                                item.setUnit(dealerObj.optString("descrption"));
                                dealers.add(item);
                            }
                            prodDetail.setPromotions(dealers);
                        }
                        // The entry is added only after its dealers are attached, so a
                        // JSONException inside the dealer loop drops the whole current entry.
                        activityList.items.add(prodDetail);
                    }
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

    public SimpleListHolder getActivityList() {
        return activityList;
    }
}
