/*
 * Parses a JSON string with an optional count and an optional articles array into public fields,
 * building one ArticleDetail per array element; a JSONException is logged, and whatever was read
 * before it is kept.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleList2 {
    private static final String TAG = ArticleList2.class.getSimpleName();
    /**
     * Kept as the raw string from "count"; stays null when the key is absent, is JSON null, or the
     * input is not valid JSON.
     */
    public String count;
    public List<ArticleDetail> articles; // 文章列表

    /**
     * Given {"count":"2","articles":[a,b]}, count becomes "2" and articles holds two entries;
     * given text that is not JSON, articles is empty and count is null.
     */
    public ArticleList2(String jsonInfo) {
        if (articles == null) {
            articles = new ArrayList<>();
        } else {
            articles.clear();
        }
        try {
            JSONObject obj = new JSONObject(jsonInfo);
            if (!obj.isNull("count")) {
                count = obj.getString("count");
            }
            if (!obj.isNull("articles")) {
                JSONArray array = obj.getJSONArray("articles");
                for (int i = 0, iLen = array.length(); i < iLen; i++) {
                    // Each element is read with getString and handed to ArticleDetail as text to
                    // parse.
                    articles.add(new ArticleDetail(array.getString(i)));
                }
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getCount() {
        return count;
    }

    public List<ArticleDetail> getArticles() {
        return articles;
    }
}
