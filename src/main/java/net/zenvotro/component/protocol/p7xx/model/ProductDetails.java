/*
 * Parses the productDetail array into a list of Product objects, one per entry and in array order.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails extends JsonModel2{
    /**
     * items starts empty and is never reassigned, so getItems never returns null, even after the
     * no-argument constructor or when the array is missing.
     */
    private List<Product> items = new ArrayList<>();

    private Product latestItem;


    public ProductDetails() {
        super();
    }

    public ProductDetails(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = optJsonArray(jsonObject,"productDetail");
        if(jsonArray != null && jsonArray.length() !=0){
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                // latestItem ends as the product built from the last entry; nothing in this class
                // reads it.
                latestItem = new Product(jo);
                items.add(latestItem);
            }
        }
    }

    public List<Product> getItems() {
        return items;
    }


}
