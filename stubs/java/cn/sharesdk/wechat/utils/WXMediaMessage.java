package cn.sharesdk.wechat.utils;

/**
 * Stand-in for the WeChat message that ShareSDK's WeChat handler hands over
 * (cn.sharesdk.wechat.utils.WXMediaMessage): its media object only.
 */
public class WXMediaMessage {

    /** The kinds of media a message carries. */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
}
