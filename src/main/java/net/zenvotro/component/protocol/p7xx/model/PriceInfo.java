/*
 * Parses price, price type and stock status from a JSON string into private fields that this class
 * exposes through no accessors.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.io.Serializable;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceInfo implements Serializable {
    private static final String TAG = PriceInfo.class.getSimpleName();

    private String price;
    private String priceType;
    private String stockStatus;

    /**
     * Each field is assigned only when its key is present, so a repeated parse keeps earlier
     * values for keys the new data lacks. On a JSONException the message is logged, and any fields
     * set before the failure keep their new values.
     */
    public void parse(String data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);

            if (jsonObject.has("prodprice")) {
                price = jsonObject.getString("prodprice");
            }
            if (jsonObject.has("pricetype")) {
                priceType = jsonObject.getString("pricetype");
            }
            if (jsonObject.has("stockStatus")) {
                stockStatus = jsonObject.getString("stockStatus");
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }
}
