/*
 * Parses a meeting description from JSON in its constructor. It reads the logo title and image
 * URL, meeting name, main image URL, start time, description, and a list of JourneyInfo items
 * built from each element of the "journey" array. Every key is optional, and a missing one leaves
 * its field null.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class MeetingInfo {

    private final static String TAG = MeetingInfo.class.getSimpleName();

    //举办logo标题
    private String logoName;

    //举办logo链接
    private String logoImgUrl;

    //主题
    private String meetingName;

    //主图链接图片
    private String imgUrl;

    /**
     * Kept as the raw string from "meetingStartTime" and not converted to a time value.
     */
    private String startTime;

    private String desc;

    private List<JourneyInfo> journey;

    public MeetingInfo(String strJson) {
        try {
            JSONObject jsonObject = new JSONObject(strJson);

            if (jsonObject.has("meetingLogoName")) {
                logoName = jsonObject.getString("meetingLogoName");
            }
            if (jsonObject.has("meetingLogoImgUrl")) {
                logoImgUrl = jsonObject.getString("meetingLogoImgUrl");
            }
            if (jsonObject.has("meetingName")) {
                meetingName = jsonObject.getString("meetingName");
            }
            if (jsonObject.has("meetingImgUrl")) {
                imgUrl = jsonObject.getString("meetingImgUrl");
            }
            if (jsonObject.has("meetingDesc")) {
                desc = jsonObject.getString("meetingDesc");
            }
            if (jsonObject.has("meetingStartTime")) {
                startTime = jsonObject.getString("meetingStartTime");
            }
            // The list is created before the array is read, so if "journey" is present but not an
            // array, the list stays empty rather than null. Each element is handed to JourneyInfo
            // as its JSON text.
            if (jsonObject.has("journey")) {
                journey = new ArrayList<JourneyInfo>();
                JSONArray array = jsonObject.getJSONArray("journey");
                for (int i=0; i<array.length(); i++) {
                    journey.add(new JourneyInfo(array.getString(i)));
                }
            }

        } catch (JSONException e) {
            // On a parse error, fields read before the failure stay set and the rest stay null;
            // journey may be partially filled.
            Logger.error(TAG, e.getMessage());
        }

    }

    public String getStartTime() {
        return startTime;
    }

    public List<JourneyInfo> getJourney() {
        return journey;
    }

    public String getLogoImgUrl() {
        return logoImgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
