/*
 * Collects device, app and network details plus a list of statistics events into one JSON report.
 * getContent drives everything: it refreshes the manufacturer, model and OS release, reads the app
 * version, classifies the active network and adds the organisation filter from preferences. It
 * then turns each event into an item object, using putExtraFields for the extras part. The key
 * names are instance fields shared by getContent and putExtraFields. The events list and the
 * context must be set before getContent runs, because both are read there without a null check.
 */
package net.zenvotro.component.protocol.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box2.BoxRequest;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.stat.event.StatBaseEvent;
import net.zenvotro.winbase.stat.event.StatEvent;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatReportRequest extends BoxRequest {
    protected String TAG;
    protected String manufacturer;
    protected String phoneType;
    protected String osVersion;
    /**
     * Events to report. Every element must be a StatEvent, because getContent casts each one. An
     * empty list leaves the items key out of the report.
     */
    protected ArrayList<StatBaseEvent> events;

    /**
     * Runs again on every getContent call, so these fields reflect the device the code is running
     * on.
     */
    protected void loadDeviceInfo() {

        this.manufacturer = Build.MANUFACTURER;
        this.phoneType = Build.MODEL;
        this.osVersion = Build.VERSION.RELEASE;
    }

    /**
     * Returns the versionName of this app's own package, or null when the lookup throws. A null
     * version makes getContent leave out the appver key.
     */
    protected String getAppVersion() {
        String version = null;
        PackageManager pm = this.mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(this.mContext.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            Logger.error(this.TAG, e.toString());
        }
        return version;
    }

    /**
     * Maps the active network to WIFI, to a mobile generation from toNetworkGeneration, or to
     * none. With no active network the type is -1, which reaches the default branch.
     */
    private String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) this.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        String networkType;

        NetworkInfo active = cm.getActiveNetworkInfo();
        // no active network falls through to "none"
        int type = active != null ? active.getType() : -1;
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                networkType = "WIFI";
                break;
            case ConnectivityManager.TYPE_MOBILE:
                // active is non-null here, because -1 never matches TYPE_MOBILE.
                networkType = toNetworkGeneration(active.getSubtype());
                break;
            default:
                networkType = "none";
                break;
        }

        return networkType;
    }

    /**
     * Groups telephony subtypes into 2G, 3G or 4G. Any subtype not listed, such as
     * NETWORK_TYPE_UNKNOWN, keeps the initial value none.
     */
    private String toNetworkGeneration(int subType) {
        String generation = "none";


        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                generation = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                generation = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                generation = "4G";
                break;
            default:
                break;
        }

        return generation;
    }

    @Override
    public int getCmdType() {
        return 11433;
    }

    @Override
    public void onResponse(int requestType, int result, String content) {
    }

    /**
     * Wire key names for the report; changing a value changes the JSON the server receives.
     */
    private String itemsKey = "items";
    private String versionKey = "appver";
    private String networkKey = "network";
    private String startTimeKey = "starttime";
    private String endTimeKey = "endtime";
    private String eventIdKey = "objid";
    private String labelKey = "objdesp";
    private String parentCodeKey = "ptc";
    private String valueKey = "tc";
    private String extrasKey = "extras";
    private String extraOptionKey = "resver";
    private String fieldRKey = "lat";
    private String fieldSKey = "lot";
    private String fieldTKey = "locdesp";
    private String fieldUKey = "userId";
    /**
     * Filled from getAppVersion on each getContent call.
     */
    private String appVersion;

    /**
     * Builds the event's extras object from getExtra and copies its extraOptionKey entry to the
     * item's top level. When only the user id exists, a new extras object is made for it. When both
     * are absent nothing is added and null is returned.
     */
    private JSONObject putExtraFields(JSONObject item, StatEvent event)
            throws JSONException {
        // Example: getExtra returns {"resver":"3"} and getUserId returns u1. The item gets resver
        // "3" and extras {"resver":"3","userId":"u1"}. If the extra has no resver, opt returns
        // null and that put adds nothing.
        JSONObject extras = null;
        if (event.getExtra() != null) {
            // A string that is not valid JSON throws JSONException here. The catch in getContent
            // then ends the whole build, so no items array is attached, although the device fields
            // already are.
            extras = new JSONObject(event.getExtra());
            item.put(extraOptionKey, extras.opt(extraOptionKey));
        }

        if (event.getUserId() != null && extras == null) {
            extras = new JSONObject();
        }
        if (extras != null) {
            // The user id lands inside extras here and again at item level in getContent.
            extras.put(fieldUKey, event.getUserId());
            item.put(extrasKey, extras);
        }
        return extras;
    }

    @Override
    public String getContent() {
        loadDeviceInfo();
        this.appVersion = getAppVersion();
        JSONObject body = new JSONObject();
        try {
            body.put("manufacturer", this.manufacturer);
            body.put("phonetype", this.phoneType);
            body.put("osver", this.osVersion);
            body.put(versionKey, this.appVersion);
            body.put(networkKey, getNetworkType());
            // The organisation code from shared preferences is sent as filter with every report.
            body.put("filter", Preferences.getString(AppContext.getContext(), "key_org_code"));
            if (!this.events.isEmpty()) {
                JSONArray jsonEvents = new JSONArray();
                for (int i = 0; i < this.events.size(); i++) {
                    // Only JSONException is caught below, so an element that is not a StatEvent
                    // leaves getContent as a ClassCastException.
                    StatEvent event = (StatEvent) this.events.get(i);
                    JSONObject jsonEvent = new JSONObject();
                    jsonEvent.put(startTimeKey, TimeUtils.formatTime(event.getStartTime()));
                    // Events of type 2 carry only a start time; every other type also gets an end
                    // time.
                    if (event.getEventType() != 2) {
                        jsonEvent.put(endTimeKey, TimeUtils.formatTime(event.getEndTime()));
                    }
                    jsonEvent.put(eventIdKey, event.getObjectId());
                    if (event.getObjectDesc() != null) {
                        jsonEvent.put(labelKey, event.getObjectDesc());
                    }
                    if (event.getParentObjectCode() != null) {
                        jsonEvent.put(parentCodeKey, event.getParentObjectCode());
                    }
                    if (event.getObjectCode() != null) {
                        jsonEvent.put(valueKey, event.getObjectCode());
                    }
                    // putExtraFields writes resver and extras straight into jsonEvent itself.
                    putExtraFields(jsonEvent, event);
                    if (event.getLatitude() != null) {
                        jsonEvent.put(fieldRKey, event.getLatitude());
                    }
                    if (event.getLongitude() != null) {
                        jsonEvent.put(fieldSKey, event.getLongitude());
                    }
                    if (event.getLocationDesc() != null) {
                        jsonEvent.put(fieldTKey, event.getLocationDesc());
                    }
                    if (event.getUserId() != null) {
                        jsonEvent.put(fieldUKey, event.getUserId());
                    }
                    jsonEvents.put(jsonEvent);
                }
                body.put(itemsKey, jsonEvents);
            }
        } catch (JSONException e) {
            // On a JSON error, the partly built body is still logged and returned.
            Logger.timeTraceArgs(new String[]{this.TAG, e.getMessage()});
        }
        Logger.debug(this.TAG, body.toString());
        return body.toString();
    }

    @Override
    public byte[] getExtraBytes() {
        return null;
    }

    @Override
    public int getSendMode() {
        return 0;
    }

    @Override
    public void reset() {
    }

    /**
     * Passes null to the superclass; getContent needs a non-null this.mContext for the package and
     * connectivity lookups.
     */
    protected StatReportRequest() {
        super(null);
    }

}
