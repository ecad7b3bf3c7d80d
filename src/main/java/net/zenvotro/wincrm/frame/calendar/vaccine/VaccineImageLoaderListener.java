/*
 * Adapts the image loader's listener to an ImageCallback. loadImage works out a target size and
 * starts an asynchronous load with this object as listener. A finished load calls onLoaded with
 * the bitmap, and a failed one calls onFailed. Start and cancel events are ignored, so a cancelled
 * load reports nothing to the callback.
 */
package net.zenvotro.wincrm.frame.calendar.vaccine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

public class VaccineImageLoaderListener implements
        com.nostra13.universalimageloader.core.listener.ImageLoadingListener {
    private ImageLoader imageLoader;
    private Context context;
    private ImageCallback callback;

    public VaccineImageLoaderListener(Context context, ImageCallback callback) {
        this.context = context;
        this.callback = callback;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onLoadingStarted(String url, View view) {

    }

    @Override
    public void onLoadingComplete(String url, View view, Bitmap bmp) {
        callback.onLoaded(url, bmp);
    }

    @Override
    public void onLoadingFailed(String url, View view,
                  com.nostra13.universalimageloader.core.assist.FailReason reason) {
        callback.onFailed(url);
    }

    /**
     * A null size is derived from the resources and the URI, and a size with height 0 is derived
     * from its width. The URI is converted with ImageFileUtils.toUri before loading.
     */
    public void loadImage(String imageUri, com.nostra13.universalimageloader.core.assist.ImageSize inSize) {
        String memoryCacheKey = com.nostra13.universalimageloader.utils.ImageFileUtils.toUri(imageUri);
        if (inSize == null) {
            inSize = com.nostra13.universalimageloader.utils.ImageFileUtils.getImageSize(context.getResources(),
                    imageUri);
        } else {
            if (inSize.getHeight() == 0) {
                inSize = com.nostra13.universalimageloader.utils.ImageFileUtils
                        .getImageSize(context.getResources(),
                                inSize.getWidth(), imageUri);
            }
        }
        imageLoader.loadImage(memoryCacheKey, inSize, this);
    }

    @Override
    public void onLoadingCancelled(String url, View view) {

    }

}
