/*
 * Singleton that collects share content through setters and hands it to OnekeyShare. A share runs
 * as reset, clearListeners and addListener, the setters, then show. setContext must follow reset,
 * because reset nulls the context and show needs it. show first saves the first image to a cache
 * file, then copies each non-empty field into a new OnekeyShare and registers this object to
 * customise each platform. Results come back through shareListener, which normalises the message
 * type and forwards it to every registered ShareCallback.
 */
package net.zenvotro.sharedsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.libadapter.winsharesdk.Image;
import net.zenvotro.winbase.libadapter.winsharesdk.ShareCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.IoUtils;
import net.zenvotro.wincrm.R;

/**
 * 分享组件
 *
 */
public class ShareController implements ShareContentCustomizeCallback{

    /**
     * Created lazily in getInstance. That method is synchronized, so concurrent first calls get
     * one shared instance.
     */
    private static ShareController instance;
    private static final String TAG = ShareController.class.getSimpleName();

    /**
     * Path of the PNG written by saveBitmap. When it is set, show prefers it over imagePath. It is
     * null after reset or after a failed save.
     */
    private String cachedImagePath;
    private final String imageFileName = "share.png";
    private String platform, imagePath, imageUrl, url, title, titleUrl;
    private String text,wechatMomentsText,wechatMomentsTitle;
    private String filePath;
    private Context context;
    private ArrayList<Image> images;
    
    /**
     * Given to OnekeyShare in show. Success, cancel and WeChat-not-installed are passed through
     * unchanged. Any other message type is reported to listeners as SHARE_FAILED.
     */
    private ShareCallback shareListener = new ShareCallback() {
        @Override
        public void onShareResult(String shareType, MsgType msgType) {
            switch (msgType){
                case SHARE_SUCCESS:
                    notifyResultListeners(shareType, MsgType.SHARE_SUCCESS);
                    break;

                case FINISH_SHARE_ACTIVITY_BY_CANCEL:
                    notifyResultListeners(shareType, MsgType.FINISH_SHARE_ACTIVITY_BY_CANCEL);
                    break;

                case WECHAT_UNINSTALL:
                    notifyResultListeners(shareType, MsgType.WECHAT_UNINSTALL);
                    break;

                default:
                    notifyResultListeners(shareType, MsgType.SHARE_FAILED);
            }
        }
    };

    public static synchronized ShareController getInstance() {
        if (instance == null) {
            instance = new ShareController();
        }
        return instance;
    }
    
    /**
     * Writes the bitmap as a full-quality PNG to share.png in the SDK cache directory. The name is
     * fixed, so each save overwrites the previous file. Any failure clears cachedImagePath, and
     * show then falls back to imagePath. The stream is closed in the finally block whether or not
     * the write succeeds.
     */
    private void saveBitmap(Bitmap bitmap) {
    	FileOutputStream fos = null;
    	try {
    		cachedImagePath = com.mob.tools.utils.R.getCachePath(context, null) + imageFileName;
            File file = new File(cachedImagePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Throwable t) {
            t.printStackTrace();
            cachedImagePath = null;
        } finally {
        	IoUtils.closeOutputStream(fos);
        }
    }

    /**
     * Registered result callbacks, kept in insertion order. Entries are compared by identity, so
     * the same callback object is held at most once.
     */
    private List<ShareCallback> listeners = new ArrayList<>();;

    /**
     * Uses == rather than equals, so two distinct callback objects that would compare equal are
     * both kept.
     */
    private boolean hasListener(ShareCallback listener) {
        boolean result = false;
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void setContext(Context context) {
        this.context = context;
    }
  
    public void setText(String text) {
        this.text = text;
    }
    
    private ShareController() {

    }
    
    /**
     * Called from shareListener. The list's lock is held while each listener runs, so a slow
     * listener delays the ones after it. Null entries, which addListener can store, are logged and
     * skipped.
     */
    public void notifyResultListeners(String shareType, MsgType msgType) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ShareCallback listener = listeners.get(i);
                if (listener != null) {
                    Logger.debugObjects(TAG, "notifyResultListener will callback");
                    listener.onShareResult(shareType, msgType);
                } else {
                    Logger.debugObjects(TAG, "notifyResultListener is null");
                }
            }
        }
    }

    /**
     * 添加分享图片
     * @param images
     */
    public void setImages(ArrayList<Image> images) {
    	this.images = images;
    }

    /**
     * A callback that is already registered is ignored, so registering it twice does not produce
     * two notifications.
     */
    public void addListener(ShareCallback listener) {
        if (!hasListener(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * needsShow is passed straight to OnekeyShare.show. context must be set, because the resource
     * decode and the comment and site strings both read from it.
     */
    public void show(boolean needsShow) {
        
        // Only the first image is used, and its index is treated as a drawable resource id. If
        // decoding returns null, no file is written and any imagePath given through setImagePath
        // is used instead.
        if (images != null && images.size() > 0) {
            Image image = images.get(0);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), image.getIndex());
            if (bitmap != null) {
                saveBitmap(bitmap);
            }
        }

        OnekeyShare onekeyShare = new OnekeyShare();
        onekeyShare.setShareLisener(shareListener);
        if (!TextUtils.isEmpty(title)) {
            onekeyShare.setTitle(title); 
        }
        if (!TextUtils.isEmpty(titleUrl)) {
            onekeyShare.setTitleUrl(titleUrl);
        }
        if (!TextUtils.isEmpty(text)) {
            onekeyShare.setText(text);
        }
        if(!TextUtils.isEmpty(wechatMomentsTitle)){
        	onekeyShare.setWechatMomentsTitle(wechatMomentsTitle);
        }
        if(!TextUtils.isEmpty(wechatMomentsText)){
        	onekeyShare.setWechatMomentsText(wechatMomentsText);
        }
        // A saved bitmap overrides imagePath. For example, if imagePath is a.jpg and the list
        // holds one decodable image, the share uses the cached share.png path instead.
        if (!TextUtils.isEmpty(cachedImagePath)) {
            imagePath = cachedImagePath;
        }
        if (!TextUtils.isEmpty(imagePath)) {
            onekeyShare.setImagePath(imagePath);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            onekeyShare.setImageUrl(imageUrl);
        }
        if (!TextUtils.isEmpty(filePath)) {
        	onekeyShare.setFilePath(filePath);
        }
        if (!TextUtils.isEmpty(url)){
            onekeyShare.setUrl(url);
        }
        // The platform is checked only against null, so an empty string is still passed to
        // OnekeyShare.
        if (platform !=null){
            onekeyShare.setPlatform(platform);
        }
        
        onekeyShare.setComment(context.getString(R.string.share));
        onekeyShare.setSite(context.getString(R.string.winshare_app_name));
        onekeyShare.setDialogMode();
        onekeyShare.disableSSOWhenAuthorize();
        // 定制每个分享平台的信息
        onekeyShare.setShareContentCustomizeCallback(this);
        onekeyShare.show(context,needsShow);
        
    }
    
    /**
     * Clears every content field and the context, but not the listeners. images.clear() empties
     * the list object last passed to setImages instead of dropping the reference. A later show
     * then sees an empty list and skips the bitmap step.
     */
    public void reset () {
        text = null;
        wechatMomentsText = null;
        wechatMomentsTitle = null;
        if (images != null) {
        	images.clear();
        }
        imagePath = null;
        cachedImagePath = null;
        imageUrl = null;
        url = null;
        platform = null;
        title = null;
        titleUrl = null;
        context=null;
        filePath = null;
    }
    

    public void setWechatMomentsText(String wechatMomentsText) {
		this.wechatMomentsText = wechatMomentsText;
	}


	/**
	 * Finds the entry by identity and removes it. Removing a callback that is not registered does
	 * nothing.
	 */
	public void removeListener(ShareCallback listener) {
        ShareCallback callback = null;
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                callback = listeners.get(i);
            }
        }
        if (callback != null) {
            listeners.remove(callback);
        }
    }

    /**
     * Drops every callback, so results from the next share reach only listeners added after this
     * call.
     */
    public void clearListeners() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
    }

    public void setWechatMomentsTitle(String wechatMomentsTitle) {
		this.wechatMomentsTitle = wechatMomentsTitle;
	}


	public void setPlatform(String platform) {
        this.platform = platform;
    }

	public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }
    
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

	/**
	 * OnekeyShare calls this for each platform before sending. For the short message platform with
	 * a non-empty url, the text becomes the text, a space, then the url, so Hello and a page url
	 * become one message. Other platforms keep the parameters OnekeyShare built.
	 */
	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		// editPage通过OneKeyShare实现分享，
		// 从而我们可以在ShareParams的text内容中加入URL链接，
		// 其中有以下判断，是为了针对短信这个平台的特定处理。
        if (ShortMessage.NAME.equals(platform.getName())
                && !TextUtils.isEmpty(url)) {
            paramsToShare.setText(text + " " + url);
        }
	}
}
