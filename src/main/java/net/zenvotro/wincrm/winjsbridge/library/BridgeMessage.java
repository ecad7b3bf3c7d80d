/*
 * Holds one bridge message as five optional strings and converts it to and from JSON.
 * parseMessages reads the JSON array the page returns into a list of messages, and toJson builds
 * the object that BridgeWebView escapes and injects into the page. A message with a response id
 * answers an earlier call; any other message asks a handler to run.
 */
package net.zenvotro.wincrm.winjsbridge.library;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BridgeMessage{
    /**
     * Id that the receiver echoes back as responseId when it replies; sendMessage sets it only
     * when a reply callback was given, so null means no reply is expected.
     */
    private String callbackId;
    /**
     * Set only on replies: it holds the callbackId of the message being answered.
     */
    private String responseId;
    private String responseData;
    private String data;
    private String handlerName;


    /**
     * A key that is absent leaves its field null. Any JSONException, whether from malformed text
     * or an element that is not an object, stops the loop, and the messages read so far are still
     * returned. So the result is never null but may be empty or partial.
     */
    public static List<BridgeMessage> parseMessages(String json) {
        List<BridgeMessage> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                BridgeMessage message = new BridgeMessage();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // has() guards each key, so a missing key gives null instead of throwing.
                String handlerName = jsonObject.has("handlerName") ? jsonObject.getString("handlerName") : null;
                message.setHandlerName(handlerName);
                String callbackId = jsonObject.has("callbackId") ? jsonObject.getString("callbackId") : null;
                message.setCallbackId(callbackId);
                String responseData = jsonObject.has("responseData") ? jsonObject.getString("responseData") : null;
                message.setResponseData(responseData);
                String responseId = jsonObject.has("responseId") ? jsonObject.getString("responseId") : null;
                message.setResponseId(responseId);
                String data = jsonObject.has("data") ? jsonObject.getString("data") : null;
                message.setData(data);
                list.add(message);
            }
        } catch (JSONException e) {
            // The error is only printed, so a caller cannot tell a partial list from a complete
            // one.
            e.printStackTrace();
        }

        return list;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getData() {
        return data;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getHandlerName() {
        return handlerName;
    }


    public void setData(String data) {
        this.data = data;
    }


    /**
     * messageing  to json  by the chosen rule
     * @return
     */
    public String toJson() {
        // Stays null, and null is returned, if building the object throws.
        String json = null;
        JSONObject jo = new JSONObject();
        try {

            // org.json drops a key whose value is null, so only the fields that were set appear in
            // the output.
            jo.put("callbackId", getCallbackId());
            jo.put("data", getData());
            jo.put("handlerName", getHandlerName());
            jo.put("responseData", getResponseData());
            jo.put("responseId", getResponseId());

            json = jo.toString();

        } catch (JSONException j) {
            j.printStackTrace();
        }
        return json;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }
}
