/*
 * Builds the upload body for error reports: device fields at the top level, then one item per
 * ErrorEvent in statItems, where unknown values are sent as empty strings and int flags as Y or N.
 * getType returns TYPE_DIRECT, so BaseRequest sends it through sendWithBytes with no file bytes.
 * The body is logged through toLogString, which removes pwd from a copy, while the body itself is
 * returned for sending.
 */
package net.zenvotro.winbase.request;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.stat.event.ErrorEvent;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatUploadRequest extends BaseRequest {

    private String appPath;

    private String appVersionKey = "appver";

    private String appPathKey = "apppath";

    private String itemsKey = "items";

    private String clientLonKey = "clon";

    private String clientLatKey = "clat";

    private String gpsEnabledKey = "gpse";

    private String cellIdKey = "cellid";

    private String userAgentKey = "ua";

    private String passwordKey = "pwd";

    private String countKey = "cnt";

    private String iccIdKey = "ic";

    private String wifiEnabledKey = "wifie";

    private String sessionTimeKey = "stm";

    private String sessionFlowKey = "sfm";

    private String sessionStartKey = "sts";

    private String sessionFlowSizeKey = "sfs";

    private String eventSuccessKey = "ess";

    private String sessionDurationKey = "sdts";

    private String sessionDurationFlowKey = "sdfs";

    private String typeKey = "type";

    private String timeKey = "time";

    private String detailKey = "detail";

    public StatUploadRequest(Context context) {
        super(context);
        protocolType = 432;
    }

    /**
     * Any nonzero value counts as yes: 0 gives N, while 1 or -1 gives Y.
     */
    private String toYesNo(int data) {
        return data == 0 ? "N" : "Y";
    }

    /**
     * Always returns null. org.json removes a key put with null, so apppath never appears in the
     * body.
     */
    private String getAppPath() {
        return null;
    }

    /**
     * Works on a copy rebuilt from the body's text, so removing pwd leaves the body being sent
     * unchanged. Returns an empty string if the copy cannot be parsed.
     */
    private String toLogString(JSONObject body) {
        try {
            JSONObject copy = new JSONObject(body.toString());
            JSONArray items = copy.optJSONArray(itemsKey);
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        item.remove(passwordKey);
                    }
                }
            }
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The reply is not handled here; a listener set through setListener still receives it.
     */
    @Override
    public void onResult(int type, ResponseParser response, String message) {

    }

    @Override
    public int getType() {
        return TYPE_DIRECT;
    }

    @Override
    public String buildBody() {
        fillDeviceInfo();
        appPath = getAppPath();
        JSONObject body = new JSONObject();
        try {
            body.put(manufacturerKey, this.manufacturer);
            body.put(phoneTypeKey, this.model);
            // Both session keys are always sent as empty strings at the top level.
            body.put(sessionTimeKey, "");
            body.put(sessionStartKey, "");
            body.put(appPathKey, this.appPath);
            // statItems must be non-null; an empty list sends no items key.
            if (!statItems.isEmpty()) {
                JSONArray statArray = new JSONArray();
                //get request statItems
                for (int index = 0; index < statItems.size(); index++) {
                    // Every element must be an ErrorEvent. Any other type throws
                    // ClassCastException, which the JSONException handler does not catch.
                    ErrorEvent statItem = (ErrorEvent) statItems.get(index);
                    //fill statItem info
                    JSONObject jObj = new JSONObject();
                    jObj.put(osVersionKey, statItem.getOsVersion());
                    jObj.put(appVersionKey, statItem.getAppVersion());
                    // The item's type field carries the event's object id.
                    jObj.put(typeKey, statItem.getObjectId());
                    jObj.put(timeKey, TimeUtils.formatTime(statItem.getStartTime()));
                    // -1 marks an unknown coordinate and becomes an empty string; any other value
                    // is sent as text, for example 116.4 becomes "116.4".
                    if (statItem.getLongitude() == -1f) {
                        jObj.put(clientLonKey, "");
                    } else {
                        jObj.put(clientLonKey, String.valueOf(statItem.getLongitude()));
                    }
                    if (statItem.getLatitude() == -1f) {
                        jObj.put(clientLatKey, "");
                    } else {
                        jObj.put(clientLatKey, String.valueOf(statItem.getLatitude()));
                    }
                    jObj.put(gpsEnabledKey, toYesNo(statItem.getGpsEnabled()));
                    // A cell id of 0 is treated as unknown and sent empty.
                    if (statItem.getCellId() == 0) {
                        jObj.put(cellIdKey, "");
                    } else {
                        jObj.put(cellIdKey, String.valueOf(statItem.getCellId()));
                    }
                    if (statItem.getUserAccount() == null) {
                        jObj.put(userAgentKey, "");
                    } else {
                        jObj.put(userAgentKey, statItem.getUserAccount());
                    }
                    // pwd is an empty string in every item, and toLogString removes it from the
                    // logged copy.
                    jObj.put(passwordKey, "");
                    if (statItem.getNetworkType() == null) {
                        jObj.put(countKey, "");
                    } else {
                        // The cnt field carries the network type string.
                        jObj.put(countKey, statItem.getNetworkType());
                    }
                    jObj.put(iccIdKey, toYesNo(statItem.getInternetConnected()));
                    jObj.put(wifiEnabledKey, toYesNo(statItem.getWifiEnabled()));
                    // Memory and storage figures use -1 for unknown, which is sent as an empty
                    // string. Known values stay numbers, unlike the coordinates, which are sent as
                    // text.
                    if (statItem.getFreeMemory() == -1) {
                        jObj.put(sessionFlowKey, "");
                    } else {
                        jObj.put(sessionFlowKey, statItem.getFreeMemory());
                    }
                    if (statItem.getFreeSpace() == -1) {
                        jObj.put(sessionFlowSizeKey, "");
                    } else {
                        jObj.put(sessionFlowSizeKey, statItem.getFreeSpace());
                    }
                    jObj.put(eventSuccessKey, toYesNo(statItem.getSdEnabled()));
                    if (statItem.getSdTotalSpace() == -1) {
                        jObj.put(sessionDurationKey, "");
                    } else {
                        jObj.put(sessionDurationKey, statItem.getSdTotalSpace());
                    }
                    if (statItem.getSdFreeSpace() == -1) {
                        jObj.put(sessionDurationFlowKey, "");
                    } else {
                        jObj.put(sessionDurationFlowKey, statItem.getSdFreeSpace());
                    }
                    if (statItem.getDetailInfo() == null) {
                        jObj.put(detailKey, "");
                    } else {
                        jObj.put(detailKey, statItem.getDetailInfo());
                    }
                    statArray.put(jObj);
                }
                body.put(itemsKey, statArray);
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        Logger.debug(TAG, "this request size is: " + body.toString().getBytes().length + " byte ");
        // Logs the copy without pwd; the string returned below still contains it.
        Logger.debug(TAG, toLogString(body));
        return body.toString();
    }
}
