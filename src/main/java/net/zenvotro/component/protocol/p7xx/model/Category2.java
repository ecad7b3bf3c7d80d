/*
 * Parses a category tree: each constructor reads name and sysNo, then calls itself once per entry
 * of childcategorys, so the root call builds the whole nested structure depth-first.
 */
package net.zenvotro.component.protocol.p7xx.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category2 {
    private String sysNo;
    private String name;
    private List<Category2> children;

    public Category2(JSONObject jsonObject) throws JSONException {
        this.name = jsonObject.optString("name");
        this.sysNo = jsonObject.optString("sysNo");
        JSONArray jsonArray = jsonObject.optJSONArray("childcategorys");
        // children stays null, not an empty list, when childcategorys is missing, not an array, or
        // empty, so callers of getChildren must check for null.
        if(jsonArray != null && jsonArray.length() > 0) {
            children = new ArrayList<>();
            for(int i=0; i<jsonArray.length(); i++) {
                children.add(new Category2(jsonArray.getJSONObject(i)));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getSysNo() {
        return sysNo;
    }

    public List<Category2> getChildren() {
        return children;
    }
}
