/*
 * Sends command 11301 with no body of its own and, on a successful reply, copies whatever fields
 * the reply carries into this object and into the preferences store. The constructor seeds mac
 * from AppContext and selfNum from the stored "self_num" value, and onResponse overwrites each of
 * them only when its key is present. The base class calls reset before every send, which sets
 * boxType back to -1 and time back to the no-timeout value, so getBoxType and getTime after a send
 * reflect only that reply.
 */
package net.zenvotro.winbase.box2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.box.BoxActions;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxInfoRequest extends BoxRequest {
    
    private String mac;
    private int boxType;
    private long time;
    private String boxId;
    private String selfNum;
    
    public BoxInfoRequest(Context context) {
        super(context);
        // -1 means no reply has supplied a box type yet; reset puts this value back before each
        // send.
        this.boxType = -1;
        this.mac = AppContext.getWifiMac();
        this.selfNum = Preferences.getString(context, "self_num");
        this.time = BoxActions.noTimeout;
    }

    @Override
    public int getCmdType() {
        return 11301;
    }

    public void setBoxType(int boxType) {
        this.boxType = boxType;
    }
    
    @Override
    public void onResponse(int type, int error, String info) {
        // A null info or a nonzero error leaves every field as it was after reset.
        if (info != null && error == 0) {
            try {
                JSONObject jSONObject = new JSONObject(info);
                if (jSONObject.has("id")) {
                    boxId = jSONObject.getString("id");
                    String cacheId = Preferences.getString(mContext, "box_id");
                    // The preference is written only when the stored id is empty or differs, so an
                    // unchanged id causes no write.
                    if (TextUtils.isEmpty(cacheId) || !cacheId.equals(boxId)) {
                        Preferences.putString(mContext, "box_id", boxId);
                    }
                }
                if (jSONObject.has("boxtype")) {
                    boxType = jSONObject.getInt("boxtype");
                }
                if (jSONObject.has("mac")) {
                    mac = jSONObject.getString("mac");
                }
                if (jSONObject.has("num")) {
                    selfNum = jSONObject.getString("num");
                    
                    String cacheNum = Preferences.getString(mContext, "self_num");
                    if (TextUtils.isEmpty(cacheNum) || !cacheNum.equals(selfNum)) {
                        Preferences.putString(mContext, "self_num", selfNum);
                    }
                    if (!TextUtils.isEmpty(selfNum)) {
                        Intent rspIntent = new Intent();
                        rspIntent.setAction(BoxActions.actionGetPhoneNum);
                        rspIntent.putExtra(BoxActions.extraNumber, selfNum);
                        // the intent is built but not broadcast.
                    }
                }
                // reset sets boxType to -1 before each send, so this branch needs a boxtype of 2
                // in this same reply unless setBoxType ran after the send began; otherwise time
                // stays at the no-timeout value.
                if (2 == boxType 
                        && jSONObject.has("time")) {
                    // optLong falls back to the no-timeout value when "time" cannot be read as a
                    // long.
                    time = jSONObject.optLong("time", BoxActions.noTimeout);
                }
            } catch (JSONException ex) {
                // A parse error part-way through keeps the fields already assigned above it.
                Logger.timeTraceArgs(ex.getMessage());
            }
        }
    }
    
    @Override
    public String getContent() {
        return null;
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
     * boxId, mac and selfNum are not cleared, so they keep the last values seen across sends.
     */
    public void reset() {
        boxType = -1;
        time = BoxActions.noTimeout;
    }
    
    public String getBoxId() {
        return this.boxId;
    }

    public int getBoxType() {
        return boxType;
    }

    public long getTime() {
        return time;
    }

}
