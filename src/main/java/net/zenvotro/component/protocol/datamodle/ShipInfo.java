/*
 * Fills a shipping entry (default flag, description, name and system number) from JSON through
 * fillFromJson, copying only keys that are present.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class ShipInfo {

    private final static String TAG = ShipInfo.class.getSimpleName();

    private boolean isDefault;
    private String shipDesc;
    private String shipName;

    private String sysNo;

    public String getShipName() {
        return shipName;
    }

    public void fillFromJson(String acvtInfo) {
        try {

            JSONObject jsonObject = new JSONObject(acvtInfo);

            if (jsonObject.has("default")) {
                // The flag is read as text, and Boolean.parseBoolean gives true only for "true" in
                // any letter case, so "1" or "yes" become false.
                isDefault = Boolean.parseBoolean(jsonObject.getString("default"));
            }
            if (jsonObject.has("shipDesc")) {
                shipDesc = jsonObject.getString("shipDesc");
            }
            if (jsonObject.has("shipName")) {
                shipName = jsonObject.getString("shipName");
            }

            if (jsonObject.has("sysNo")) {

                sysNo = jsonObject.getString("sysNo");
            }

        } catch (JSONException e) {
            // Malformed input is logged and leaves all fields unchanged.
            Logger.error(TAG, e.getMessage());
        }
    }

    public String getSysNo() {
        return sysNo;
    }
}
