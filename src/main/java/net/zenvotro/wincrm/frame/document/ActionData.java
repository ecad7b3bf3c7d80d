/*
 * Builds an action description from a JSON string. fromJson creates an empty instance, and
 * parseJson copies each recognized key into a field, turning each object in the "params" array
 * into a DocumentItem. Keys that are absent leave their fields at their defaults: null, "0" for
 * the count, and an empty list for params. A JSONException is caught and passed to Logger, so a
 * bad string still yields an instance, possibly only partly filled. The objectId and extra fields
 * can be set after parsing.
 */
package net.zenvotro.wincrm.frame.document;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * actions action
 *  
 */
@SuppressWarnings("unused")
public class ActionData {
    private static final String TAG = ActionData.class.getSimpleName();
    private String actionName; // 操作名称
    private String actionCode; // 操作Code
    private String actionMode; // 操作方法
    /**
     * Kept as text for display; it starts at "0" and parseJson puts "0" back when "num" is empty,
     * so after parsing it is null only if "num" held JSON null.
     */
    private String count = "0"; // 操作结果条数:tv显示
    private String objectId; // 对象ID
    private String extra;

    private ArrayList<DocumentItem> params = new ArrayList<DocumentItem>(); // 参数列表

    /**
     * Private so that instances are created only through fromJson.
     */
    private ActionData() {
    }

    /**
     * 从json创建ActionData
     * 
     * @param json
     */
    public static ActionData fromJson(Context context, String json) {
        // The instance is created before parsing, so input that is not valid JSON still returns an
        // object with default fields rather than null.
        ActionData data = new ActionData();
        try {
            JSONObject root = new JSONObject(json);
            data.parseJson(root);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return data;
    }

    /**
     * 解析json，填充操作信息及DocumentItem参数列表
     * 
     * @param jsonItem
     */
    private void parseJson(JSONObject jsonItem) {

        try {
            // 操作名称
            if (jsonItem.has("acvtname")) {
                this.actionName = jsonItem.getString("acvtname");
            }

            // 操作方法
            if (jsonItem.has("acvtmode")) {
                this.actionMode = jsonItem.getString("acvtmode");
            }

            // 操作Code
            if (jsonItem.has("acvtcode")) {
                this.actionCode = jsonItem.getString("acvtcode");
            }

            // 对象IDKey
            if (jsonItem.has("objId")) {
                this.objectId = jsonItem.getString("objId");
            }

            // 操作结果条数
            if (jsonItem.has("num")) {
                // getString also turns a numeric value into text, so {"num": 5} gives "5".
                this.count = jsonItem.getString("num");
                if (TextUtils.isEmpty(this.count)) {
                    this.count = "0";
                }
            }

            // 操作参数定义
            if (jsonItem.has("params")) {
                // All parsing shares one try block, so a failure here, such as "params" not being
                // an array or an entry not being an object, ends parsing while keeping the fields
                // set so far and the params already added.
                JSONArray paramArray = jsonItem.getJSONArray("params");

                for (int i = 0; i < paramArray.length(); i++) {
                    JSONObject param = paramArray.getJSONObject(i);
                    DocumentItem item = new DocumentItem(param);
                    this.params.add(item);
                }
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getActionCode() {
        return this.actionCode;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getActionMode() {
        return this.actionMode;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getCount() {
        return this.count;
    }

    /**
     * Returns the instance's own list, so a caller's changes to it change this action.
     */
    public ArrayList<DocumentItem> getParams() {
        return this.params;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getObjectId() {
        return objectId;
    }

}
