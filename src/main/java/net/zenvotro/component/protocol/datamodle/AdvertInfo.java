/*
 * Parses one advertisement description from a JSON text into private fields that the getters
 * expose unchanged. The constructor does all the work. A null or empty string leaves every field
 * at its default. A malformed document is logged and keeps whatever fields were read before the
 * failure. Only the display duration is converted to a number and given a fallback; every other
 * value is copied as a string.
 */
package net.zenvotro.component.protocol.datamodle;

import android.text.TextUtils;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvertInfo {

    private static final String TAG = AdvertInfo.class.getSimpleName();

    private String advertName;           //广告名称

    private String advertTreeCode;       //树节点号

    private int advertDuration;           //广告显示时长

    private String advertImgUrl;         //广告图片url

    private String advertImgFileName;    //广告图片文件名

    private String advertStartTime;      //广告开始时间

    private String advertEndTime;        //广告结束时间

    /**
     * Each key is read only when present, so an absent key leaves its field null, or 0 for the
     * duration.
     */
    public AdvertInfo(String result) {
        boolean isEmpty = TextUtils.isEmpty(result);
        try {
            if(!isEmpty) {
                JSONObject json = new JSONObject(result);

                if(json.has("advertName")) {
                    this.advertName = json.getString("advertName");
                }

                if(json.has("advertTreeCode")) {
                    this.advertTreeCode = json.getString("advertTreeCode");
                }

                if(json.has("advertDuration")) {
                    // The duration is read as a string and then parsed, so both a number and a
                    // quoted number work. A non-numeric value such as "abc" is logged and leaves
                    // the field at 0.
                    String duration = json.getString("advertDuration");
                    if(!TextUtils.isEmpty(duration)) {
                        try {
                            this.advertDuration = Integer.parseInt(duration);
                        } catch (Exception e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                        }
                    }
                    // A zero, negative or unparsable duration falls back to 3, so "0" and "-2"
                    // both become 3. If the key is missing altogether this block is skipped and
                    // the duration stays 0.
                    if(this.advertDuration <= 0) {
                        this.advertDuration = 3;
                    }
                }

                if(json.has("advertImgUrl")) {
                    this.advertImgUrl = json.getString("advertImgUrl");
                }

                if(json.has("advertImgFileName")) {
                    this.advertImgFileName = json.getString("advertImgFileName");
                }

                if(json.has("advertStartTime")) {
                    this.advertStartTime = json.getString("advertStartTime");
                }

                if(json.has("advertEndTime")) {
                    this.advertEndTime = json.getString("advertEndTime");
                }

            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public String getAdvertName() {
        return advertName;
    }

    public String getAdvertTreeCode() {
        return advertTreeCode;
    }

    public int getAdvertDuration() {
        return advertDuration;
    }

    public String getAdvertImgUrl() {
        return advertImgUrl;
    }

    public String getAdvertImgFileName() {
        return advertImgFileName;
    }

    public String getAdvertStartTime() {
        return advertStartTime;
    }

    public String getAdvertEndTime() {
        return advertEndTime;
    }

}
