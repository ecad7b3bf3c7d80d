/*
 * Holds a baby's status, sex, name, expected date, birth date and birth time as strings. parse
 * fills it from JSON text and toJson writes it back under the same six lowercase keys. A key
 * missing from the input leaves its field null, and a null field is left out of the output, so a
 * round trip keeps the same set of keys. A malformed body is logged rather than thrown.
 */
package net.zenvotro.component.usermgr;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 婴儿信息
 */

public class BabyInfo {
    /**
     * TAG
     */
    private static final String TAG = BabyInfo.class.getSimpleName();

    private String mBabyStatus;

    private String mBabySex;

    private String mBabyName;

    private String mEdc;

    private String mBirthDate;

    private String mBirthTime;

    /**
     * 构造函数
     */
    public BabyInfo() {

    }

    /**
     * 构造函数
     * @param context 上下文对象
     * @param body jason string
     */
    private BabyInfo(Context context, String body) {

        // One try covers every key, so a failure stops reading at that point. Fields read before
        // it keep their values and the rest stay null.
        try {
            JSONObject jsonObject = new JSONObject(body);
            if (jsonObject.has("babystatus")) {
                mBabyStatus = jsonObject.getString("babystatus");
            }
            if (jsonObject.has("babysex")) {
                mBabySex = jsonObject.getString("babysex");
            }
            if (jsonObject.has("babyname")) {
                mBabyName = jsonObject.getString("babyname");
            }
            if (jsonObject.has("edc")) {
                mEdc = jsonObject.getString("edc");
            }
            if (jsonObject.has("birthdate")) {
                mBirthDate = jsonObject.getString("birthdate");
            }
            if (jsonObject.has("birthtime")) {
                mBirthTime = jsonObject.getString("birthtime");
            }
        } catch (JSONException exc) {
            // Only the message is logged; parse still returns the partly filled object.
            Logger.timeTraceArgs(TAG, exc.getMessage());
        }


    }

    /**
     *
     * 解析对象
     * @param context 上下文对象
     * @param body jason string
     * @return 婴儿信息对象
     */
    public static BabyInfo parse(Context context, String body) {

        // The context is handed on, but the constructor never reads it.
        return new BabyInfo(context, body);
    }

    /**
     * JSON 格式转换
     * @param info 对应的JSON 对象
     * @return 返回JSON格式的信息
     */
    public static JSONObject toJson(BabyInfo info) {

        JSONObject jsonObject = new JSONObject();

        try {
            // Each field is written only when set, so an object from the no-argument constructor
            // serialises to an empty JSON object.
            if (info.mBabyStatus != null) {
                jsonObject.put("babystatus", info.mBabyStatus);
            }
            if (info.mBabySex != null) {
                jsonObject.put("babysex", info.mBabySex);
            }
            if (info.mBabyName != null) {
                jsonObject.put("babyname", info.mBabyName);
            }
            if (info.mEdc != null) {
                jsonObject.put("edc", info.mEdc);
            }
            if (info.mBirthDate != null) {
                jsonObject.put("birthdate", info.mBirthDate);
            }
            if (info.mBirthTime != null) {
                jsonObject.put("birthtime", info.mBirthTime);
            }
        } catch (JSONException e) {
            // A failing put is logged and the keys written before it stay in the result.
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        // The object is returned even after a caught failure, so callers cannot tell a full result
        // from a partial one.
        return jsonObject;
    }
}
