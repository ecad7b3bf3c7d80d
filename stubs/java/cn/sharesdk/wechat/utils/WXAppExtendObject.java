package cn.sharesdk.wechat.utils;

/**
 * Stand-in for WeChat's app-extend media (cn.sharesdk.wechat.utils.WXAppExtendObject): the extra
 * information an app sent along.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {

    public String extInfo;
}
