/*
 * Holds one error record (a type, a name and an occurrence count) and converts it from and to
 * JSON. In JSON the count travels under the key "num" rather than "count". Both directions skip
 * what is absent: missing keys leave fields at null or 0, and null fields are left out of the
 * output.
 */
package net.zenvotro.winbase.errors.messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class ErrorInfo {

    private static final String TAG = ErrorInfo.class.getSimpleName();
    private String type; //错误类型
    private String name; //错误名字或错误内容
    private int    count;//错误次数

    public ErrorInfo() {

    }

    /**
     * The errCode argument is stored as the name.
     */
    public ErrorInfo(String type, String errCode, int count) {
        this.type = type;
        this.name = errCode;
        this.count = count;
    }

    /**
     * A null object leaves every field unset. Each key is read only if present, so {"type":"net"}
     * gives name null and count 0.
     */
    public ErrorInfo(JSONObject json) {
        if (json != null) {
            try {
                if (json.has("type")){
                    this.type = json.getString("type");
                }
                if (json.has("name")) {
                    this.name = json.getString("name");
                }
                if (json.has("num")) {
                    this.count = json.getInt("num");
                }
            } catch (JSONException e) {
                Logger.debugObjects(new String[]{TAG, e.getMessage()});
            }
        }
    }

    /**
     * Returns a one-element array wrapping the object, not the object itself. Type "net" with
     * count 3 gives an array holding {"type":"net","num":3}.
     */
    public JSONArray toJson() {
        JSONArray json = new JSONArray();
        JSONObject obj = new JSONObject();
        try {
            if (type != null) {
                obj.put("type", type);
            }
            if (name != null) {
                obj.put("name", name);
            }
            // The count is written even when it is 0, unlike the two strings.
            obj.put("num", count);
        } catch (JSONException e) {
            Logger.debugObjects(new String[]{TAG, e.getMessage()});
        }
        json.put(obj);
        return json;
    }

    /**
     * 设置错误次数
     * @param count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * 获取错误次数
     */
    public int getCount() {
        return count;
    }

    /**
     * 设置错误类型
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 获取错误类型
     */
    public String getType() {
        return type;
    }

    /**
     * 设置错误名字
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取错误名字
     */
    public String getName() {
        return name;
    }
}
