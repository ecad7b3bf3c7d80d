/*
 * Reports a user's operation under protocol 326, sending sender, user, group, an operation code
 * and a message text, and ignores the reply.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 上述用户的操作信息
 */
public class OperationMessageRequest extends BaseRequest {
    private String userId;
    private String senderId;
    private String userGroup;
    /**
     * Unlike the string fields, operation is a primitive int, so it is always present in the body
     * and can never be left out the way a null string is.
     */
    private int operation;
    private String message;

    /**
     * 构造函数
     *
     * @param userId    用户id
     */
    public OperationMessageRequest(Context context, String userId, String senderId, String userGroup, int operation, String message) {
        super(context);
        this.userId = userId;
        this.senderId = senderId;
        this.userGroup = userGroup;
        this.operation = operation;
        this.message = message;
        this.protocolType = 326;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("senderid", senderId);
            postObj.put("userid", userId);
            // The group goes out under "user_grp" and the message under "msg"; a null string drops
            // its key.
            postObj.put("user_grp", userGroup);
            postObj.put("operation", operation);
            postObj.put("msg", this.message);
        } catch (Exception e) {
            Logger.timeTraceArgs(e.getMessage());
        }
        return postObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
    }
}
