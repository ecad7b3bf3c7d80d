/*
 * Builds a protocol 369 request from the fields of an M369AttendAcvt object. On a zero error code,
 * each entry of the reply's activitiesList array becomes a ProdDetail appended to an ActivityList,
 * with the entry's string fields stored through ProdDetail setters one by one. An entry's optional
 * dealers array becomes a list of OptionItem2 attached as promotions. Callers set activityData
 * before sending and read getActivityList after the reply.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol;

import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.ActivityList;
import com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel.M369AttendAcvt;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.OptionItem2;
import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取促销活动列表
 *
 */
public class AttendActivityListRequest extends BaseProtocolRequest {

    /**
     * Public and replaceable through setActivityData; fillParams reads whichever object is here
     * when the body is built.
     */
    public M369AttendAcvt activityData = new M369AttendAcvt();
    /**
     * Created once per request and handed out by getActivityList; onResult only adds to its
     * activities list.
     */
    private ActivityList activityList = new ActivityList();

    public ActivityList getActivityList() {
        return activityList;
    }

    @Override
    protected void onResult(int error_code, String response, String msg) {
        if (error_code == 0) {
            try {
                JSONObject jObject = new JSONObject(response);
                // getJSONArray throws when the key is missing or not an array; the catch below
                // then leaves the list as it was.
                JSONArray jArray = jObject.getJSONArray("activitiesList");
                if (jArray.length() > 0) {
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObj = jArray.getJSONObject(i);
                        // The setter names do not match the reply keys, for example "activitytime"
                        // goes to setOriginalPrice and "status" to setRating, so code reading
                        // these ProdDetail objects must use the same mapping.
                        ProdDetail prod = new ProdDetail();
                        // optString returns an empty string for a missing key, so absent fields
                        // become "" rather than null.
                        prod.setCode(jObj.optString("activitiesid"));
                        prod.setName(jObj.optString("activitiesname"));
                        prod.setBrand(jObj.optString("activitiesimg"));
                        prod.setImageUrl(jObj.optString("activitiesbgimg"));
                        prod.setThumbnail(jObj.optString("activitiesdetailimg"));
                        prod.setOriginalPrice(jObj.optString("activitytime"));
                        prod.setStockCount(jObj.optString("shotdesc"));
                        prod.setPrice(jObj.optString("longdesc"));
                        prod.setDiscount(jObj.optString("treecode"));
                        prod.setSku(jObj.optString("scanimage"));
                        prod.setWeight(jObj.optString("discountreword"));
                        prod.setSize(jObj.optString("productname"));
                        prod.setColor(jObj.optString("scanpackageform"));
                        prod.setUnit(jObj.optString("numrequire"));
                        prod.setSpec(jObj.optString("scantime"));
                        prod.setRating(jObj.optString("status"));
                        prod.setCategory(jObj.optString("sku"));
                        prod.setSortIndex(jObj.optString("modifynum"));
                        prod.setDescription(jObj.optString("acttype"));
                        prod.setExtra(jObj.optString("joindealername"));
                        prod.setNote(jObj.optString("joinstorename"));
                        prod.setSupplier(jObj.optString("joindealerid"));
                        prod.setTag(jObj.optString("joinstoreid"));
                        prod.setAttachment(jObj.optString("surplusstore"));
                        prod.setRemark(jObj.optString("actcode"));
                        JSONArray tgArr = jObj.optJSONArray("dealers");
                        // A missing, non-array or empty dealers value leaves the promotions unset.
                        if (tgArr != null && tgArr.length() > 0) {
                            List<OptionItem2> list = new ArrayList<>();
                            for (int k = 0; k < tgArr.length(); k++) {
                                // getJSONObject throws if an element is not an object; the outer
                                // catch then drops this activity and every later one, while
                                // activities already appended stay in reply order.
                                JSONObject item = tgArr.getJSONObject(k);
                                OptionItem2 option = new OptionItem2();
                                option.setCode(item.optString("dealerid"));
                                option.setLabel(item.optString("dealername"));
                                option.setValue(item.optString("telephone"));
                                option.setUnit(item.optString("descrption"));
                                list.add(option);
                            }
                            prod.setPromotions(list);
                        }
                        activityList.activities.add(prod);
                    }
                }
            } catch (JSONException e) {
                Logger.timeTraceError(e);
            }
        }
    }

    public AttendActivityListRequest() {
        super(369, false);
    }

    @Override
    protected void fillParams(JSONObject params) throws IllegalAccessException, JSONException {
        // JsonHelper fills params from activityData's fields and may throw IllegalAccessException
        // or JSONException as declared.
        JsonHelper.fillJson(activityData, params);
    }

    public void setActivityData(M369AttendAcvt activityData) {
        this.activityData = activityData;
    }
}
