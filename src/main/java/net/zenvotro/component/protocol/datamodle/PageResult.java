/*
 * Parses one page of AlertInfo items from JSON in its constructor, together with the current page,
 * total count, total pages and a message id.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class PageResult {

    private final static String TAG = PageResult.class.getSimpleName();

    //page-number
    private int curPage;

    //总数
    private int totalCount;

    //页数
    private int totalPage;

    /**
     * Stays null when "msgid" is absent.
     */
    private String msgId;

    private List<AlertInfo> items;



    /**
     * Paging numbers arrive as text and are converted with Integer.parseInt, so "curpage":"2"
     * gives curPage 2. A NumberFormatException is not caught here and propagates to the caller. A
     * JSONException is logged and leaves the later fields at 0 or null.
     */
    public PageResult(String pageResult) {

        try {
            JSONObject jsonObject = new JSONObject(pageResult);

            if (jsonObject.has("curpage")) {
                curPage = Integer.parseInt(jsonObject.getString("curpage"));
            }
            if (jsonObject.has("totalcount")) {
                totalCount = Integer.parseInt(jsonObject.getString("totalcount"));
            }
            if (jsonObject.has("totalpage")) {
                totalPage = Integer.parseInt(jsonObject.getString("totalpage"));
            }
            if (jsonObject.has("msgid")) {
                msgId = jsonObject.optString("msgid");
            }

            // items stays null when the key is absent; each element's JSON text is passed to
            // AlertInfo.
            if (jsonObject.has("items")) {
                items = new ArrayList<AlertInfo>();
                JSONArray array = jsonObject.getJSONArray("items");
                for (int i=0; i<array.length(); i++) {
                    items.add(new AlertInfo(array.getString(i)));
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    public int getCurPage() {
        return curPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public List<AlertInfo> getItems() {
        return items;
    }
}
