/*
 * Base for requests whose body is a JSON object: subclasses fill the shared params object in
 * fillParams, buildBody serializes it, and the final onResult turns the parser's error code into a
 * message before passing code, content and message to the subclass callback. The silent flag given
 * at construction decides whether getType reports the direct or the protocol channel.
 */
package net.zenvotro.component.protocol;

import android.content.Context;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于协议的基本Request.
 */
public abstract class BaseProtocolRequest extends BaseRequest {

    /**
     * Shared by putParam and fillParams, so entries added with putParam before buildBody appear in
     * the body next to those from fillParams, and each buildBody call runs fillParams again on
     * this same object.
     */
    private JSONObject params = new JSONObject();
    private boolean silent = false;

    /**
     * @param protocolType 协议类型
     * @param isSilent 是否走静默通道
     */
    public BaseProtocolRequest(int protocolType, boolean isSilent) {
        // The context is fetched statically because the super call must come before any instance
        // state is usable.
        super(getContext());
        this.protocolType = protocolType;
        this.silent = isSilent;
    }

    public static Context getContext() {
        return AppContext.getContext();
    }

    /**
     * 填充参数.
     * @param params 参数
     * @throws IllegalAccessException  异常
     * @throws JSONException  异常
     */
    protected abstract void fillParams(JSONObject params) throws IllegalAccessException, JSONException;

    /**
     * 回调
     * @param respCode 回应码
     * @param protocolResultJsonStr protocolResultJsonStr
     * @param errInfo errInfo
     */
    protected abstract void onResult(int respCode, String protocolResultJsonStr, String errInfo);

    @Override
    public final void onResult(int resultCode, ResponseParser responseParser, String rawResult) {
        // Only the parser's error and content reach the subclass; resultCode and rawResult are not
        // passed on.
        String errInfo = ErrorCodes.getErrorMessage(responseParser.error);
        onResult(responseParser.error, responseParser.content, errInfo);
    }
    public void putParam(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            // A failed put is only logged, and that key is left out of the body.
            Logger.timeTraceArgs((new String[]{TAG, e.getMessage()}));
        }
    }

    @Override
    public final int getType() {
        if (isSilent(protocolType)) {
            return BaseRequest.TYPE_DIRECT;
        }
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public final String buildBody() {
        try {
            fillParams(params);
            return params.toString();
        } catch (Exception e) {
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
            return null;
        }
    }

    /**
     * 是否走静默通道.
     *
     * @param protocolType 协议类型
     * @return 返回值
     */
    private boolean isSilent(int protocolType) {
        // The argument is ignored; the result is the flag given to the constructor.
        return silent;
    }

}
