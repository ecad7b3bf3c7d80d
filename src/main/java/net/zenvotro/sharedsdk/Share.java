/*
 * Static entry points that fill the shared ShareController singleton and open the share UI. Each
 * startShare overload runs the same order on it: reset the previous share's fields, drop all
 * listeners, register the given callback if there is one, set the context and content, then call
 * show. Because reset and clearListeners run first, a new share replaces both the content and the
 * listeners of the one before it. The singleton is also kept in sShareInstace so that
 * removeListener can detach a callback later. getPlatform resolves a platform name through
 * ShareSDK without using the controller.
 */
package net.zenvotro.sharedsdk;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;

import net.zenvotro.winbase.placeholder.Placeholder;
import net.zenvotro.winbase.libadapter.winsharesdk.Image;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareContent;

public class Share extends Placeholder{
	
	/**
	 * Set by every startShare call. It stays null until the first one, which is why removeListener
	 * checks it before use.
	 */
	public static ShareController sShareInstace;
	
	public static final String ACTION_SHARE_SUCCESS 		= "com.share.success";
	public static final String ACTION_SHARE_FAILED 		= "com.share.failed";
	public static final String ACTION_SHARE_CANCLE 		= "com.share.cancle";
	public static final String ACTION_SHARE_MESSAGE  	= "com.share.message";

	public static final String SDK_SINAWEIBO_UID                = "SINAWEIBO_UID_PLACEHOLDER";
	public static final String SDK_TENCENTWEIBO_UID             = "shareSDK";
	public static final String SDK_IMAGE_UID                                = "image";
	
	public static boolean getFlag(){
		return SHAREFLAG;
	}
	
	public static void setFlag(boolean flag){
		SHAREFLAG = flag;
	}
	private static boolean SHAREFLAG = false;
	
	/**
	 * Returns the name ShareSDK reports for the given platform type. It returns null when type is
	 * null or empty, and ShareSDK is not initialised in that case. It also returns null when
	 * ShareSDK finds no platform for the type. When a lookup happens, the SDK is initialised with
	 * the given context first.
	 */
	public static String getPlatform(Context context, String type){
		Platform platform = null;
		if(!TextUtils.isEmpty(type)){
			ShareSDK.initSDK(context);
			platform = ShareSDK.getPlatform(type);
		}
		return platform != null ? platform.getName() : null;
	}
	
    /**
     * 分享图文内容
     * @param context
     * @param title
     */
    public static void startShare(Context context, String title) {
        // reset runs before the setters so that fields from an earlier share, such as a URL or an
        // image path, do not carry into this text-only share. No listener is added, so the share
        // result is delivered to no callback.
        sShareInstace = ShareController.getInstance();
        sShareInstace.reset();
        sShareInstace.clearListeners();
        sShareInstace.setContext(context);
        sShareInstace.setText(title);
        sShareInstace.show(false);
    }
    
    /**
     * 分享图文内容
     * @param context
     * @param title
     * @param images
     */
    public static void startShare(Context context, String title, ArrayList<Image> images) {
        sShareInstace = ShareController.getInstance();
        sShareInstace.reset();
        sShareInstace.clearListeners();
        sShareInstace.setContext(context);
        sShareInstace.setText(title);
        // The list is stored by reference. show uses only its first image, decoded as a drawable
        // resource id.
        sShareInstace.setImages(images);
        sShareInstace.show(false);
    }

    /**
     * 分享图文内容
     * @param context
     * @param title
     * @param images
     */
    public static void startShare(Context context, String title, ArrayList<Image> images, ShareCallback callback) {
        // clearListeners drops callbacks registered by earlier shares, so only this callback
        // receives this share's result.
        sShareInstace = ShareController.getInstance();
        sShareInstace.reset();
        sShareInstace.clearListeners();
        sShareInstace.addListener(callback);
        sShareInstace.setContext(context);
        sShareInstace.setText(title);
        sShareInstace.setImages(images);
        sShareInstace.show(false);
    }

	/**
	 * 分享图文内容
	 * @param context
	 * @param title 标题
	 * @param callback 回调
	 */
	public static void startShare(Context context, String title, ShareCallback callback) {
		// Same as the text-only overload, but the callback receives the result type after
		// shareListener maps it.
		sShareInstace = ShareController.getInstance();
		sShareInstace.reset();
		sShareInstace.clearListeners();
		sShareInstace.addListener(callback);
		sShareInstace.setContext(context);
		sShareInstace.setText(title);
		sShareInstace.show(false);
	}

	/**
	 *
	 * @param context 原始页面
	 * @param content 要分享的内容
	 * @param callback 回调
	 */
	public static void startShare(Context context, ShareContent content, ShareCallback callback) {
		// Always passes false to show. The overload that takes quickShare lets the caller choose
		// the flag instead.
		initShareInstance(context,content,callback);
		sShareInstace.show(false);
	}

	public static void startShare(Context context, ShareContent content, boolean quickShare, ShareCallback callback) {
		initShareInstance(context, content,callback);
		//是否弹出选择菜单
		sShareInstace.show(quickShare);
	}

	/**
	 * Shared setup for the ShareContent overloads. content must be non-null because its getters
	 * are called directly. A null callback is added to the list as it is, and
	 * notifyResultListeners skips null entries.
	 */
	private static void initShareInstance(Context context, ShareContent content,ShareCallback callback){
		sShareInstace = ShareController.getInstance();
		sShareInstace.reset();
		sShareInstace.clearListeners();
		sShareInstace.addListener(callback);
		sShareInstace.setContext(context);

		sShareInstace.setText(content.getTitle());//title
		sShareInstace.setImages(content.getImages());
		sShareInstace.setImagePath(content.getText());
		sShareInstace.setImageUrl(content.getSummary());
		sShareInstace.setUrl(content.getUrl());//url
		sShareInstace.setTitle(content.getImagePath());//image path
		sShareInstace.setWechatMomentsTitle(content.getThumbPath()); //thumbPath
		sShareInstace.setWechatMomentsText(content.getDescription());//description
		sShareInstace.setTitleUrl(content.getMusicUrl());//mMusicUrl
		sShareInstace.setFilePath(content.getVideoUrl());//mVideoUrl


		// The platform is set only when the content names one. Otherwise it stays null from reset,
		// and show leaves the OnekeyShare platform unset.
		if(content.getLink()!=null){
			sShareInstace.setPlatform(content.getLink());
		}
	}

	/**
     * 页面调用分享组件时，停止分享时，从列表中移除监听
     * @param callback
     */
    public static void removeListener(ShareCallback callback) {
        // Before any startShare there is no controller to detach from, so the call does nothing.
        if (sShareInstace != null) {
            sShareInstace.removeListener(callback);
        }
    }
}
