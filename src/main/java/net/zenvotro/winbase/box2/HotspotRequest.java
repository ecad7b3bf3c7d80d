/*
 * Sends command 11305 with no body of its own and collects wifi entries from the reply's "hotpots"
 * object, under its "wifis" array, into a list. reset empties the list before each send, and
 * getWifis returns that same live list, so callers see it cleared and then refilled by each send.
 * WifiEntry holds the four strings each entry carries.
 */
package net.zenvotro.winbase.box2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotspotRequest extends BoxRequest {

    private static final String TAG = HotspotRequest.class.getSimpleName();

    private List<WifiEntry> wifis;

    public HotspotRequest(Context context) {
        super(context);
        // wifis has no initializer and is still null at this point, so the list is always created
        // here.
        if (wifis == null) {
            wifis = new ArrayList<WifiEntry>();
        }
    }

    @Override
    public int getCmdType() {
        return 11305;
    }


    @Override
    public void onResponse(int type, int error, String info) {
        if (info != null && error == 0) {
            try {
                JSONObject jSONObject = new JSONObject(info);
                // Entries are added only when the reply has a "hotpots" object holding a "wifis"
                // array; otherwise the list stays empty.
                if (jSONObject.has("hotpots")) {
                    JSONObject hotspots = jSONObject.getJSONObject("hotpots");
                    if (hotspots.has("wifis")) {
                        JSONArray wifiArray = hotspots.getJSONArray("wifis");
                        int wifiLen = wifiArray.length();
                        // read wifis
                        for (int i = 0; i < wifiLen; i++) {
                            JSONObject wifiObj = (JSONObject) wifiArray.get(i);
                            WifiEntry wifi = new WifiEntry();
                            // getString throws if any of the four keys is missing, which ends the
                            // loop; entries added before that point stay in the list.
                            wifi.setSsid(wifiObj.getString("ssid"));
                            wifi.setPsw(wifiObj.getString("psw"));
                            wifi.setSecurityType(wifiObj.getString("st"));
                            wifi.setAuthType(wifiObj.getString("at"));
                            if (!wifis.contains(wifi)) {
                                wifis.add(wifi);
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                Logger.timeTraceArgs(TAG, ex.getMessage());
            }
        }
    }

    @Override
    public String getContent() {
        return null;
    }

    @Override
    public int getSendMode() {
        return 0;
    }

    @Override
    public byte[] getExtraBytes() {
        return null;
    }

    public void reset() {
       wifis.clear();
    }

    /**
     * Holder for one network's ssid, psw, st and at values, filled in by onResponse.
     */
    public static class WifiEntry {

        private String ssid;
        private String psw;
        private String securityType;
        private String authType;

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public String getPsw() {
            return psw;
        }

        public void setPsw(String psw) {
            this.psw = psw;
        }

        public String getSecurityType() {
            return securityType;
        }

        public void setSecurityType(String securityType) {
            this.securityType = securityType;
        }

        public String getAuthType() {
            return authType;
        }

        public void setAuthType(String authType) {
            this.authType = authType;
        }

    }

    /**
     * Returns the live list, which the next reset empties.
     */
    public List<WifiEntry> getWifis() {
        return wifis;
    }
}
