/*
 * Parses one page of activities. ctype, total and page are kept as strings, and each element of
 * items becomes an Activity3 whose category is set to the page's ctype. Parse failures are logged
 * and leave later fields unset.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class ActivityPage {

    private String ctype;
    private String total;
    private String page;

    private ArrayList<Activity3> items;

    public ActivityPage() {

    }

    /**
     * Null when the JSON had no items key.
     */
    public List<Activity3> getItems() {
        return items;
    }

    public String getCtype() {
        return ctype;
    }

    public ActivityPage(String jsonStr, boolean v1Fmt) {
        try {
            JSONObject jo = new JSONObject(jsonStr);

            if (jo.has("ctype")) {
                ctype = jo.getString("ctype");
            }

            if (jo.has("total")) {
                total = jo.getString("total");
            }

            if (jo.has("page")) {
                page = jo.getString("page");
            }

            if (jo.has("items")) {
                JSONArray ja = jo.getJSONArray("items");
                items = new ArrayList<Activity3>();

                for (int i = 0; i < ja.length(); i++) {
                    Activity3 item = new Activity3(ja.get(i).toString(), v1Fmt);
                    // ctype is read before this loop, so every item gets the page's type; it is
                    // null when the page JSON has no ctype.
                    item.setCategory(ctype);
                    items.add(item);
                }
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(e.getMessage());
        }
    }
}
