/*
 * Reads the payTypes and shippingTypes arrays from a JSON object into lists of PayInfo and
 * ShipInfo, leaving each element's parsing to those classes; a list is created only when its array
 * exists and is non-empty.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.p7xx.model.JsonModel2;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayShippingTypes extends JsonModel2 {
    private static final String TAG = PayShippingTypes.class.getSimpleName();
    /**
     * Null, not empty, when the payTypes array is missing or empty, so callers must check for
     * null.
     */
    private List<PayInfo> payTypes;
    private List<ShipInfo> shippingTypes;

    public PayShippingTypes(JSONObject jsonObj) {
        try {
            JSONArray payTypesjsonArr = optJsonArray(jsonObj, "payTypes");
            if (payTypesjsonArr != null && payTypesjsonArr.length() > 0) {
                payTypes = new ArrayList<>();
                for (int ii = 0; ii < payTypesjsonArr.length(); ii++) {
                    PayInfo payInfo = new PayInfo();
                    // Each element is fetched as a string and parsed by PayInfo itself.
                    payInfo.parseJson(payTypesjsonArr.getString(ii));
                    if (payInfo != null) {
                        payTypes.add(payInfo);
                    }
                }
            }

            // Shipping is read after payment, so a JSONException while reading payTypes skips this
            // block and leaves shippingTypes null.
            JSONArray shippingTypesjsonArr = optJsonArray(jsonObj, "shippingTypes");
            if (shippingTypesjsonArr != null && shippingTypesjsonArr.length() > 0) {
                shippingTypes = new ArrayList<>();
                for (int ii = 0; ii < shippingTypesjsonArr.length(); ii++) {
                    ShipInfo shipInfo = new ShipInfo();
                    // ShipInfo parses through fillFromJson, while PayInfo uses parseJson.
                    shipInfo.fillFromJson(shippingTypesjsonArr.getString(ii));
                    if (shipInfo != null) {
                        shippingTypes.add(shipInfo);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public List<PayInfo> getPayTypes() {
        return payTypes;
    }

    public List<ShipInfo> getShippingTypes() {
        return shippingTypes;
    }
}
