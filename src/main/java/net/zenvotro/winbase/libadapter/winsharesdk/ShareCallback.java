package net.zenvotro.winbase.libadapter.winsharesdk;

import net.zenvotro.winbase.event.MsgType;

/**
 * 定义分享的回调，注意匹配From来源
 *
 */
public interface ShareCallback {

    /**
     * 监听返回结果
     *
     * @param from 消息来自哪里
     * @param result 成功，失败的参数
     */
    void onShareResult(String from, MsgType result);
}
