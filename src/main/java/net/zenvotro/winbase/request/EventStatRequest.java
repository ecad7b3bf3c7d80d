/*
 * Builds the JSON body for uploading collected statistic events: device and app details, the
 * current network kind, optional filter and user fields, and one item per StatEvent in statItems.
 * getType returns TYPE_DIRECT, so BaseRequest.send routes it through sendWithBytes with the upload
 * key and the default null file bytes. setStatItems must be called with a non-null list of
 * StatEvent objects before sending, because buildBody reads the list without a null check.
 * onResult is empty, so the server reply is not processed here.
 */
package net.zenvotro.winbase.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.util.AppConfig;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStatRequest extends BaseRequest {

    private String appVersion;

    private String appVersionKey = "appver";

    private String itemsKey = "items";

    private String networkKey = "network";

    private String startTimeKey = "starttime";

    private String endTimeKey = "endtime";

    private String objIdKey = "objid";

    private String objDescKey = "objdesp";

    private String tcKey = "tc";

    private String ptcKey = "ptc";

    private String extrasKey = "extras";

    private String resVerKey = "resver";

    private String latKey = "lat";

    private String lotKey = "lot";

    private String locDescKey = "locdesp";

    private String userIdKey = "userId";

    public EventStatRequest(Context context) {
        super(context);
        protocolType = 433;
    }

    /**
     * @param type mobile network subtype
     * @return network generation of the subtype
     */
    private String toNetworkGeneration(int type) {
        // Maps a mobile subtype to its generation label. Any subtype not listed stays "none"; for
        // example NETWORK_TYPE_HSPA gives "3G" and NETWORK_TYPE_LTE gives "4G".
        String network = "none";
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                network = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                network = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                network = "4G";
                break;
            default:
                break;
        }
        return network;
    }

    /**
     * Builds a JSON object from the event's extra and copies its resver value onto the item
     * itself; org.json drops a key put with a null value, so an extra without resver adds nothing
     * there. When either extra or userId is present, the extras object also receives userId and is
     * attached under extras. Example: extra {"resver":"5"} with userId u1 gives item resver 5 and
     * extras {resver 5, userId u1}. Any JSONException goes up to buildBody.
     */
    private JSONObject fillExtras(JSONObject item, StatEvent statItem) throws JSONException {
        JSONObject extras = null;
        if(statItem.getExtra() != null){
            extras = new JSONObject(statItem.getExtra());
            item.put(resVerKey, extras.opt(resVerKey));
        }
        if(statItem.getUserId() != null){
            if(extras == null){
                extras = new JSONObject();
            }
        }
        if (extras != null) {
            extras.put(userIdKey, statItem.getUserId());
            item.put(extrasKey, extras);
        }
        return extras;
    }

    /**
     * Returns "WIFI" for a Wi-Fi connection and the generation from toNetworkGeneration for a
     * mobile one. It returns "none" when there is no active network or the network is of any other
     * type.
     */
    private String getNetworkType() {
        String networkType = "none";
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        int type = 0;
        // without an active network no branch below reads info
        type = info != null ? info.getType() : -1;

        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
                // info is non-null here, because a null info set type to -1, which falls to the
                // default branch.
                networkType = toNetworkGeneration(info.getSubtype());
                break;
            case ConnectivityManager.TYPE_WIFI:
                networkType = "WIFI";
                break;
            default:
                networkType = "none";
        }

        return networkType;
    }

    /**
     * The reply is ignored here; a ProtocolListener set through setListener still receives it from
     * ResponseHandler.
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
        // Device fields and the app version are read again on every build, so each send picks up
        // the current values.
        fillDeviceInfo();
        appVersion = getAppVersion();
        JSONObject body = new JSONObject();
        try {
            body.put(manufacturerKey, this.manufacturer);
            body.put(phoneTypeKey, this.model);
            body.put(osVersionKey, this.osVersion);

            body.put(appVersionKey, this.appVersion);
            body.put(networkKey, getNetworkType());
            // The filter field is added only when AppConfig.isRootConfigZero() holds. Its value is
            // the stored key_org_code preference.
            if (AppConfig.isRootConfigZero()) {
                String orgCode = Preferences.getString(AppContext.getContext(), "key_org_code");
                body.put("filter", orgCode);
            }
            // Only for this one app id, compared ignoring case, the account's baid is sent as a
            // top-level userId.
            if ("lorealba".equalsIgnoreCase(AppContext.getAppId())) {
                String baid = WinAccountManager.getInstance(AppContext.getContext()).getBaid(null);
                body.put(userIdKey, baid);
            }
            // With an empty list the body has no items key at all.
            if (!statItems.isEmpty()) {
                JSONArray statArray = new JSONArray();
                //get request statItems
                for (int index = 0; index < statItems.size(); index++) {
                    // Every element must be a StatEvent. Any other StatBaseEvent type throws
                    // ClassCastException, which the JSONException handler below does not catch.
                    StatEvent statItem = (StatEvent) statItems.get(index);
                    //fill statItem info
                    JSONObject jObj = new JSONObject();
                    jObj.put(startTimeKey, TimeUtils.formatTime(statItem.getStartTime()));
                    // events of type 2 carry no end time
                    if (statItem.getEventType() != 2) {
                        jObj.put(endTimeKey, TimeUtils.formatTime(statItem.getEndTime()));
                    }
                    jObj.put(objIdKey, statItem.getObjectId());
                    if (statItem.getObjectDesc() != null) {
                        jObj.put(objDescKey, statItem.getObjectDesc());
                    }
                    if (statItem.getParentObjectCode() != null) {
                        jObj.put(ptcKey, statItem.getParentObjectCode());
                    }
                    if (statItem.getObjectCode() != null) {
                        jObj.put(tcKey, statItem.getObjectCode());
                    }
                    // Runs before the remaining item fields. A JSONException here ends the loop,
                    // and the body goes out without items because the array is attached only after
                    // the loop.
                    fillExtras(jObj, statItem);
                    if (statItem.getLatitude() != null) {
                        jObj.put(latKey, statItem.getLatitude());
                    }
                    if (statItem.getLongitude() != null) {
                        jObj.put(lotKey, statItem.getLongitude());
                    }
                    if (statItem.getLocationDesc() != null) {
                        jObj.put(locDescKey, statItem.getLocationDesc());
                    }
                    // userId is set on the item itself as well as inside extras by fillExtras.
                    if (statItem.getUserId() != null) {
                        jObj.put(userIdKey, statItem.getUserId());
                    }
                    statArray.put(jObj);
                }
                body.put(itemsKey, statArray);
            }

        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        Logger.debug(TAG, body.toString());
        return body.toString();
    }
}
