/*
 * Parses a JSON object into a count string and a list of Review objects, one per element of the
 * "balist" array, each built from that element's JSON text.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class BalanceList {

    private final static String TAG = BalanceList.class.getSimpleName();

    /**
     * Kept as the raw string from "count", with no number conversion.
     */
    private String count;

    /**
     * Null when "balist" is missing, is empty, or parsing failed before it; never an empty list.
     */
    private List<Review> balList;

    public BalanceList(String strJson) {

        try {

            JSONObject jsonObject = new JSONObject(strJson);

            //数量
            if (jsonObject.has("count")) {
                setCount(jsonObject.getString("count"));
            }

            if (jsonObject.has("balist")) {
                JSONArray array = jsonObject.getJSONArray("balist");
                if (array == null)return;
                int length = array.length();
                if (length > 0) {
                    balList = new ArrayList<>();
                    for (int i=0; i<length; i++) {
                        balList.add(new Review(array.getString(i)));
                    }
                }
            }
        } catch (JSONException e) {
            // A parse error leaves the fields read so far set and the rest at their defaults.
            Logger.error(TAG, e.getMessage());
        }

    }

    public List<Review> getBalList() {
        return balList;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getCount() {
        return count;
    }

}
