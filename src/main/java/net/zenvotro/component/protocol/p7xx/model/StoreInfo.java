/*
 * Holds one store's details: id, name, tip, distance, member price, stock status and remark,
 * minimum order quantity and ratio, and a list of product units. The JSON constructor reads each
 * text field with an empty-string default, so absent keys give "" rather than null. It then builds
 * one ProductUnit per unitList entry.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreInfo implements Serializable {

    private String ownerId;                 //门店id
    private String ownerName;               //门店名称
    private String tip;                     //提示
    private String distance;                //距离
    private String memberPrice;             //会员价格
    private String stockStatus;             //库存状态
    private String stockRemark;             //库存说明
    private String minOrderQuantity;        //最小起订量
    private String minOrderRatio;           //最小倍订量
    /**
     * units starts as an empty list, so both the no-argument constructor and payloads without
     * unitList leave it empty rather than null.
     */
    private List<ProductUnit> units = new ArrayList<>();

    public StoreInfo() {
        super();
    }

    public StoreInfo(JSONObject object) throws JSONException{
        ownerId = object.optString("ownerId", "");
        ownerName = object.optString("ownerName", "");
        tip = object.optString("tip", "");
        distance = object.optString("distance", "");
        memberPrice = object.optString("memberPrice", "");
        stockStatus = object.optString("stockStatus", "");
        stockRemark = object.optString("stockRemark", "");
        minOrderQuantity = object.optString("minOrderQuantity", "");
        minOrderRatio = object.optString("minOrderRatio", "");
        if(object.has("unitList")){
            units.clear();
            // A unitList value that is not an array yields null here and adds nothing, while an
            // entry that is not an object makes getJSONObject throw.
            JSONArray unitList = object.optJSONArray("unitList");
            if(unitList != null && unitList.length() > 0) {
                for(int i=0; i<unitList.length(); i++){
                    JSONObject unit = unitList.getJSONObject(i);
                    units.add(new ProductUnit(unit));
                }
            }
        }
    }
}
