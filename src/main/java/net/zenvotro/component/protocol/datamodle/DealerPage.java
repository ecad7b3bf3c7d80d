/*
 * Holds one dealer page: dealer identity, telephone, paging numbers and a list of drug stores.
 * fromJson reads lowercase keys such as "dealerid" and "pageno" by hand. It builds one
 * M359DrugStore per element of the "drugstore" array, and it does not consult the JsonField
 * annotations on the fields.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.json.JsonField;

public class DealerPage {


    @JsonField
    public String dealerName;


    @JsonField
    public String dealerId;


    @JsonField
    public String telephone;


    @JsonField
    public int total;


    /**
     * pageNo and pageSize have no JsonField annotation; fromJson fills them from "pageno" and
     * "pagesize".
     */
    public int pageNo;


    public int pageSize;


    @JsonField(optional=true)
    public String note;


    @JsonField
    public ArrayList<M359DrugStore> drugStores;


    /**
     * Returns null on any JSONException, so callers must check the result. The scalar keys are
     * optional, but "drugstore" is read without a presence check. A response that lacks it, or has
     * a non-object element in it, therefore makes the whole result null.
     */
    public static DealerPage fromJson(String strJson){

        DealerPage item = new DealerPage();
        try {

            JSONObject jsonObject = new JSONObject(strJson);

            if (jsonObject.has("dealerid")) {
                item.dealerId = jsonObject.getString("dealerid");
            }
            if(jsonObject.has("dealername")){
                item.dealerName = jsonObject.getString("dealername");
            }
            if(jsonObject.has("telephone")){
                item.telephone = jsonObject.getString("telephone");
            }
            if (jsonObject.has("pageno")) {
                // getInt reads the value as an int, while the identity fields above are read as
                // strings.
                item.pageNo = jsonObject.getInt("pageno");
            }
            if (jsonObject.has("pagesize")) {
                item.pageSize = jsonObject.getInt("pagesize");
            }
            if (jsonObject.has("total")) {
                item.total = jsonObject.getInt("total");
            }
            // Built locally and assigned only after every element is read, so item.drugStores is
            // never left half filled.
            ArrayList<M359DrugStore> drugStores = new ArrayList<M359DrugStore>();
            JSONArray array = jsonObject.getJSONArray("drugstore");
            int len = array.length();
            for(int i=0; i<len; i++) {

                JSONObject object = array.getJSONObject(i);
                M359DrugStore store = new M359DrugStore();

                if (object.has("businessName")) {
                    store.setStoreId(object.getString("businessName"));
                }
                if (object.has("businessid")) {
                    store.setStoreName(object.getString("businessid"));
                }
                drugStores.add(store);
            }
            item.drugStores = drugStores;
        }
        catch (JSONException e) {
            e.printStackTrace();
            item = null;
        }

        return item;
    }


}
