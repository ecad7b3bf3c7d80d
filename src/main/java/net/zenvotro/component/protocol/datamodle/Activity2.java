/*
 * Turns a JSON response whose "results" array holds activity records into a list of Activity2
 * objects, one per array element, copying each field only when its key is present. Integer fields
 * arrive as text and are converted with Integer.parseInt inside one shared try block. String
 * fields are copied after that block, so a bad number does not stop the text fields from being
 * filled. startMillis and endMillis are never set by parseList and stay 0 until a caller uses
 * their setters. getDateTime builds a display string from the parsed date parts on first call and
 * caches it.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

//活动每条信息
public class Activity2 {

    /**
     * Tag passed to Logger when a parse step fails.
     */
    private static final String TAG = Activity2.class.getSimpleName();

    private String acvtId;

    private int acvtYear;

    private int acvtMonth;

    private int acvtDay;

    //品牌
    private String brandType;

    //活动地址
    private String acvtSite;

    //活动主题
    private String acvtTheme;

    //活动人数
    private int acvtPeopleNum;

    //活动内容
    private String acvtContent;

    //活动时间
    private String acvtTime;

    //邀请码
    private String acvtCode;

    /**
     * Parsed from "acvtBeforeMinutes". It stays 0 when the key is missing or when an earlier
     * number in the same try block fails to parse.
     */
    private int acvtBeforeMinutes;

    //活动结束时间
    private String acvtEndDate;

    /**
     * Filled only through setStartMillis or setEndMillis; 0 means not set.
     */
    private long startMillis;

    /**
     * Cache for getDateTime; null until it is first computed or set.
     */
    private String dateTime;

    private long endMillis;

    /**
     * Returns an empty list, never null, when the input is not valid JSON or has no "results" key.
     */
    public static List<Activity2> parseList(String strJson) {

        List<Activity2> activities = new ArrayList<Activity2>();

        try {
            JSONObject jsonObject = new JSONObject(strJson);

            if (jsonObject.has("results")) {
                JSONArray array = jsonObject.getJSONArray("results");
                for (int i=0; i<array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Activity2 a = new Activity2();
                    if (object.has("acvtId")) {
                        a.setAcvtId(object.getString("acvtId"));
                    }
                    // The five numeric fields share this try block in the order year, month, day,
                    // people number, minutes before. A NumberFormatException on one skips all that
                    // follow, and those stay 0. For example "acvtMonth":"x" keeps the year but
                    // leaves month, day, people number and minutes before at 0.
                    try {
                        if (object.has("acvtYear")) {
                            a.setAcvtYear(Integer.parseInt(object.getString("acvtYear")));
                        }
                        if (object.has("acvtMonth")) {
                            a.setAcvtMonth(Integer.parseInt(object.getString("acvtMonth")));
                        }
                        if (object.has("acvtDay")) {
                            a.setAcvtDay(Integer.parseInt(object.getString("acvtDay")));
                        }

                        if (object.has("acvtPeopleNum")) {
                            a.setAcvtPeopleNum(Integer.parseInt(object.getString("acvtPeopleNum")));
                        }

                        if (object.has("acvtBeforeMinutes")) {
                            a.setAcvtBeforeMinutes(Integer.parseInt(object.getString("acvtBeforeMinutes")));
                        }
                    } catch (NumberFormatException e1) {
                        Logger.error(TAG, e1.getMessage());

                    }

                    if (object.has("brandType")) {
                        a.setBrandType(object.getString("brandType"));
                    }
                    if (object.has("acvtSite")) {
                        a.setAcvtSite(object.getString("acvtSite"));
                    }
                    if (object.has("acvtTheme")) {
                        a.setAcvtTheme(object.getString("acvtTheme"));
                    }
                    if (object.has("acvtContent")) {
                        a.setAcvtContent(object.getString("acvtContent"));
                    }
                    if (object.has("acvtCode")) {
                        a.setAcvtCode(object.getString("acvtCode"));
                    }
                    if (object.has("acvtTime")) {
                        a.setAcvtTime(object.getString("acvtTime"));
                    }
                    if (object.has("acvtEndDate")) {
                        a.setAcvtEndDate(object.getString("acvtEndDate"));
                    }
                    // The element is added even if some numbers failed, so the list holds one
                    // entry per element processed.
                    activities.add(a);

                }
            }

        } catch (JSONException e) {
            // A JSONException anywhere, such as a non-object element, ends the loop; elements
            // already added are still returned.
            Logger.error(TAG, e.getMessage());
        }


        return activities;

    }

    public String getAcvtId() {
        return acvtId;
    }

    public void setAcvtYear(int acvtYear) {
        this.acvtYear = acvtYear;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public String getBrandType() {
        return brandType;
    }

    public void setAcvtId(String acvtId) {
        this.acvtId = acvtId;
    }

    public void setAcvtMonth(int acvtMonth) {
        this.acvtMonth = acvtMonth;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    public String getAcvtSite() {
        return acvtSite;
    }

    public void setBrandType(String brandType) {
        this.brandType = brandType;
    }

    public void setAcvtDay(int acvtDay) {
        this.acvtDay = acvtDay;
    }

    public String getAcvtTheme() {
        return acvtTheme;
    }

    public void setAcvtSite(String acvtSite) {
        this.acvtSite = acvtSite;
    }

    public void setAcvtPeopleNum(int acvtPeopleNum) {
        this.acvtPeopleNum = acvtPeopleNum;
    }

    public int getAcvtPeopleNum() {
        return acvtPeopleNum;
    }

    public void setAcvtTheme(String acvtTheme) {
        this.acvtTheme = acvtTheme;
    }

    public void setAcvtBeforeMinutes(int acvtBeforeMinutes) {
        this.acvtBeforeMinutes = acvtBeforeMinutes;
    }

    public String getAcvtContent() {
        return acvtContent;
    }

    public void setAcvtContent(String acvtContent) {
        this.acvtContent = acvtContent;
    }

    public String getAcvtCode() {
        return acvtCode;
    }

    public void setAcvtCode(String acvtCode) {
        this.acvtCode = acvtCode;
    }

    public int getAcvtBeforeMinutes() {
        return acvtBeforeMinutes;
    }

    public void setAcvtTime(String acvtTime) {
        this.acvtTime = acvtTime;
    }

    public String getAcvtEndDate() {
        return acvtEndDate;
    }

    public void setAcvtEndDate(String acvtEndDate) {
        this.acvtEndDate = acvtEndDate;
    }

    /**
     * Month and day are not zero-padded, and a null acvtTime is appended as the text "null". With
     * year Y, month 3, day 9 and time "10:00" the result is "Y-3-9 10:00". The value is cached, so
     * later setters on the parts do not change it unless setDateTime(null) clears the cache.
     */
    public String getDateTime() {
        if (dateTime == null) {
            dateTime = acvtYear + "-" + acvtMonth + "-" + acvtDay + " " + acvtTime;
        }
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }
}
