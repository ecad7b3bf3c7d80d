/*
 * Base for requests whose constructor takes a protocol number and a usePost flag and uses the
 * global app context. Subclasses add parameters through buildParams and get replies through
 * onResponseData. The final buildBody, onResult and getType fix how those hooks are called and
 * which request type is reported.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.wincrm.WinCRMApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CRM协议基类
 *
 */
public abstract class BaseCrmRequest extends BaseRequest {

    /**
     * Set once in the constructor; true reports TYPE_DIRECT, false TYPE_PROTOCOL.
     */
    private boolean usePost = false;
    /**
     * One object kept for the life of the request: each buildBody call writes into it again, so
     * keys from an earlier call remain unless buildParams overwrites them.
     */
    private JSONObject requestBody = new JSONObject();

    public BaseCrmRequest(int protocolType, boolean usePost){
        super(getAppContext());
        this.protocolType = protocolType;
        this.usePost = usePost;
    }

    /**
     * 获取当前全局App Context
     */
    public static Context getAppContext() {
        return WinCRMApp.getAppContext();
    }

    private boolean usesPost(int protocolType){
        // The argument is ignored; the answer comes only from usePost.
        return usePost;
    }

    /**
     * 业务处理结果子类实现
     * @param result  错误代码
     * @param body    响应内容
     * @param msg     错误消息
     */
    protected abstract void onResponseData(int result, String body, String msg);

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onResult(int result, ResponseParser prInfo, String key) {
        int error_code = prInfo.error;
        String response = prInfo.content;
        // The message is looked up by the parser's error value, and the result argument of this
        // method is not passed on.
        String msg = ErrorCodes.getErrorMessage(error_code);
        onResponseData(error_code, response, msg);
    }

    /**
     * 生成请求参数时由子类累加
     * @param params 数据对象
     * @throws IllegalAccessException
     * @throws JSONException
     */
    protected abstract void buildParams(JSONObject params) throws IllegalAccessException, JSONException;

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getType() {
        return usesPost(protocolType) ? TYPE_DIRECT : TYPE_PROTOCOL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String buildBody() {
        String body;
        try {
            buildParams(requestBody);  // 累加子类定义的业务参数
            body = requestBody.toString();
        } catch (Exception e) {
            // A failing buildParams yields a null body instead of a partial one.
            body = null;
            Logger.timeTraceError(e);
        }
        return body;
    }
}
