/*
 * Runs protocol 385 with body parameters copied from a LocationParams object and parses a
 * successful reply into a KeyValueListHolder. It posts that holder as MSG_PROTOCOL_385_RESULT
 * whether the call succeeded or not, and the selected flag tells listeners which.
 */
package net.zenvotro.component.protocol.p3xx;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.KeyValueListHolder;
import net.zenvotro.component.protocol.datamodle.LocationParams;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务 监听消息：MSG_PROTOCOL_385_RESULT
 */
public class DataSyncRequest extends BaseProtocolRequest {
    private KeyValueListHolder result;
    private LocationParams locationParams;

    public DataSyncRequest(LocationParams locationParams) {
        super(385, false);
        this.result = new KeyValueListHolder();
        this.locationParams = locationParams;
    }

    @Override
    protected void onResult(int error, String content, String reason) {
        if (error == 0) {
        	try {
                // On success the holder is parsed from the reason argument, not from content; if
                // parsing throws, the earlier holder is kept and posted with its selected flag
                // unchanged.
                result = JsonHelper.fromJson(reason, KeyValueListHolder.class);
    			result.selected = true;
    		} catch (Exception e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
    		}
        } else {
	        if (result == null) {
	        	result = new KeyValueListHolder();
	        }
            // On error the flag is false, so a listener seeing selected false knows no fresh data
            // came back.
            result.selected = false;
        }
        // Posted on every path, so each response produces exactly one message.
        MsgCenter.post(MsgType.MSG_PROTOCOL_385_RESULT, result);
    }

    @Override
    protected void fillParams(JSONObject params) throws IllegalAccessException, JSONException {
    	// Copies locationParams' fields into the outgoing parameters through JsonHelper.
    	JsonHelper.fillJson(locationParams, params);
    }

    public KeyValueListHolder getResult() {
        return result;
    }
}
