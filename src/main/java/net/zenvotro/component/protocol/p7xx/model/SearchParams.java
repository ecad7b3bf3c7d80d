/*
 * Holds a search request's type, keyword, title, parent category and attribute/band pairs. The
 * constructor reads them from JSON under the keys title, type, psysno, keyword and params, and
 * toJsonString writes them back under the same keys. Absent text stays null and is then left out
 * of the output, while type is always written.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 *     搜索参数模型
 * </pre>
 */
public class SearchParams extends JsonModel2 {

    private int type;                     //搜索类型
    private String keyword;               //搜索关键字
    private String title;                 //搜索标题
    private String parentSysNo;           //上级分类
    private List<SearchParam> params;     //搜索参数列表

    public SearchParams(JSONObject jsonObject) throws JSONException {
        this.title = optString(jsonObject, "title");
        this.type = optInt(jsonObject, "type", 0);
        this.parentSysNo = optString(jsonObject, "psysno");
        this.keyword = optString(jsonObject, "keyword");
        JSONArray jsonArray = optJsonArray(jsonObject, "params");
        if (jsonArray != null && jsonArray.length() > 0) {
            // The list is created only when the array has entries, so an empty or missing params
            // array leaves params null.
            if (this.params == null) {
                this.params = new ArrayList<>();
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                this.params.add(new SearchParam(jsonArray.getJSONObject(i)));
            }
        }
    }

    public int getType() {
        return type;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getTitle() {
        return title;
    }

    public String getParentSysNo() {
        return parentSysNo;
    }

    public List<SearchParam> getParams() {
        return params;
    }

    /**
     * Example: a parsed {"type":2,"keyword":"tv"} has null title, psysno and params, so the output
     * holds only keyword and type 2; an input with an empty params array also produces output
     * without params.
     */
    public String toJsonString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (title != null) {
            jsonObject.put("title", title);
        }
        if (keyword != null) {
            jsonObject.put("keyword", keyword);
        }
        if (parentSysNo != null) {
            jsonObject.put("psysno", parentSysNo);
        }
        jsonObject.put("type", type);

        if (params != null) {
            JSONArray jsonArray = new JSONArray();
            for (SearchParam p : params) {
                jsonArray.put(p.toJson());
            }
            jsonObject.put("params", jsonArray);
        }

        return jsonObject.toString();
    }

    /**
     * This is a non-static inner class, so each instance needs an enclosing SearchParams and
     * reuses its optString helper.
     */
    public class SearchParam {

        private String attribute;
        private String band;

        public SearchParam(JSONObject jsonObject) throws JSONException {
            this.attribute = optString(jsonObject, "attribute");
            this.band = optString(jsonObject, "band");
        }

        public String getAttribute() {
            return attribute;
        }

        public String getBand() {
            return band;
        }

        /**
         * Builds a new object holding only the non-null fields; if both are null it returns an
         * empty object.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            if (attribute != null) {
                jsonObject.put("attribute", attribute);
            }
            if (band != null) {
                jsonObject.put("band", band);
            }
            return jsonObject;
        }
    }
}
