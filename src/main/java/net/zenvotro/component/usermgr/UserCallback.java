package net.zenvotro.component.usermgr;

import net.zenvotro.winbase.navi.ResponseParser;

/**
 * 用户请求的结果回调：协议返回后由 UserManager 调用
 */
public interface UserCallback
{
    /**
     * @param response 协议返回的解析结果
     * @param message  错误码对应的提示信息
     * @param data     附带的数据，可为 null
     */
    void onResult(ResponseParser response, String message, Object data);
}
