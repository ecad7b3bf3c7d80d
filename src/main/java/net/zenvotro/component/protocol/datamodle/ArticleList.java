/*
 * Turns a JSON response text into a count string and a list of Post objects, all inside the
 * constructor; the getters then return those fields as parsed. A malformed document is logged
 * rather than thrown, so the object may hold only what was read before the error.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleList {
    private final static String TAG = ArticleList.class.getSimpleName();
    public String count;
    public List<Post> articles;

    public ArticleList(String jsonRecieve) {
        if (articles == null) {
            articles = new ArrayList<Post>();
        } else {
            articles.clear();
        }
        try {
            JSONObject resultJO = new JSONObject(jsonRecieve);
            // isNull is true both for a missing key and for an explicit JSON null; in either case
            // count stays null.
            if (!resultJO.isNull("count")) {
                count = resultJO.getString("count");
            }
            if (!resultJO.isNull("articles")) {
                JSONArray jsonArray = resultJO.getJSONArray("articles");
                for (int i = 0, len = jsonArray.length(); i < len; i++) {
                    articles.add(new Post(jsonArray.getString(i)));
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        }
    }

    public String getCount() {
        return count;
    }

    public List<Post> getArticles() {
        return articles;
    }

}
