/*
 * Sends command 11302 carrying the device model, a persisted send counter and a background-state
 * flag, and reads back a timeout and, for some groups, an org code. The counter is loaded from
 * "box_count" at construction, then incremented and saved after each successful reply, so it keeps
 * growing across app runs. For the listed groups, a new non-empty org code is stored and triggers
 * an anonymous login.
 */
package net.zenvotro.winbase.box2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box.BoxActions;
import net.zenvotro.winbase.login.AnonymousLogin;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxStatusRequest extends BoxRequest {

    private static final String TAG = BoxStatusRequest.class.getSimpleName();
    /**
     * Read once when the class loads, so later changes to the group are not seen here.
     */
    private static String sGroup = AppContext.getGroup();
    private static String[] sAllowedGroups = {"rfdszytiga", "rfdspatient", "rfdsshxl", };
    private int mCount;
    private long time;
    private int bgState;
    private String orgCode;
    
    public BoxStatusRequest(Context context) {
        // Defaults the background state to 1.
        this(context, 1);
    }

    public BoxStatusRequest(Context context, int bgState) {
        super(context);
        mCount = Preferences.getInt(context, "box_count");
        // A stored value of -1 is replaced with 1, so the counter starts at 1.
        if (-1 == mCount) {
            mCount = 1;
        }
        this.time = BoxActions.noTimeout;
        this.bgState = bgState;
    }

    private boolean isAllowedGroup(){

        boolean isAllowed = false;

        // Exact, case-sensitive match against the listed names; an exception such as a null sGroup
        // is swallowed and gives false.
        try {
            int len = sAllowedGroups.length;
            for (int i = 0; i < len; i++) {
                if (sGroup.equals(sAllowedGroups[i]))
                    return true;
            }
        } catch (Exception e){
        }

        return isAllowed;

    }

    @Override
    public int getCmdType() {
        return 11302;
    }
    
    public void setBgState(int state) {
        this.bgState = state;
    }

    @Override
    public void onResponse(int type, int error, String info) {
        if (info != null && error == 0) {
            
            // The counter advances only on a non-null reply with error 0, before parsing, so a
            // reply that fails to parse still counts. For example, a stored 4 becomes 5 and is
            // saved, and the next getContent on this object sends 5.
            mCount++;

            Preferences.putInt(mContext, "box_count", mCount);
            
            try {
                JSONObject jSONObject = new JSONObject(info);
                if (jSONObject.has("time")) {
                    time = jSONObject.optLong("time", BoxActions.noTimeout);
                }

                // isNull is true both when the key is missing and when its value is JSON null.
                if (!jSONObject.isNull("orgcode") && isAllowedGroup()) {
                    orgCode = jSONObject.optString("orgcode", "");
                    String cacheKey = Preferences.getString(mContext, "key_org_code");
                    // The comparison ignores case; an empty code, or one equal to the stored code,
                    // leaves the store alone and skips the login.
                    if (!TextUtils.isEmpty(orgCode) && !orgCode.equalsIgnoreCase(cacheKey)) {
                        Preferences.putString(mContext, "key_org_code", orgCode);
 
                        AnonymousLogin login = new AnonymousLogin(mContext, null);
                        login.login();
                    }

                }
            } catch (JSONException ex) {
                Logger.timeTraceArgs(TAG, ex.getMessage());
            }
        }
    }
    
    @Override
    public String getContent() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("mobileModel", Build.MODEL);
            jSONObject.put("count", mCount);
            jSONObject.put("bg", bgState);
        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }
        return jSONObject.toString();
    }
    
    @Override
    public int getSendMode() {
        return 0;
    }
    
    @Override
    public byte[] getExtraBytes() {
        return null;
    }
    
    /**
     * Only time is reset; mCount and orgCode carry over between sends.
     */
    public void reset() {
        time = BoxActions.noTimeout;
    }
    
    public long getTime() {
        return time;
    }
}
