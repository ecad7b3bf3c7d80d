/*
 * Parses a JSON response into a count string and a list of NewsItem objects entirely in the
 * constructor, with the getters returning those fields unchanged. A parse error is logged and not
 * thrown, leaving any items added before it in the list.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList {
    private final static String TAG = ItemList.class.getSimpleName();
    public String count;
    public List<NewsItem> items;

    public ItemList(String jsonRecieve) {
        if (items == null) {
            items = new ArrayList<NewsItem>();
        } else {
            items.clear();
        }
        try {
            JSONObject resultJO = new JSONObject(jsonRecieve);
            // A missing or JSON-null "count" leaves count null; likewise a missing "items" leaves
            // the list empty but non-null.
            if (!resultJO.isNull("count")) {
                this.count = resultJO.getString("count");
            }
            if (!resultJO.isNull("items")) {
                JSONArray jsonArray = resultJO.getJSONArray("items");
                for (int i = 0, len = jsonArray.length(); i < len; i++) {
                    items.add(new NewsItem(jsonArray.getString(i)));
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        }
    }

    public String getCount() {
        return count;
    }

    public List<NewsItem> getItems() {
        return items;
    }
}
