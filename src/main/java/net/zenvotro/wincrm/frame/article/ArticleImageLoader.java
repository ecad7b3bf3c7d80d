/*
 * Shows remote images in ImageViews through the shared Universal Image Loader instance, with
 * bitmap placeholders for the loading, failure and empty-URL cases. displayImage and
 * displayGridImage each pick a placeholder pair, set the placeholder directly when the URL is
 * empty, and otherwise delegate to displayImageWithFallback, which sets the load options and a
 * listener. The listener shows the loading placeholder when loading starts, the failure
 * placeholder on error, and the bitmap on success. For a ScaleImageView, every path that sets an
 * image first passes the bitmap's pixel width and height to the view through setScaledResource,
 * setScaledBitmap or the same two setters.
 */
package net.zenvotro.wincrm.frame.article;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.winbase.log.Logger;

public class ArticleImageLoader
{

    /**
     * Used as both the loading and the failure image by displayImage, and set directly when its
     * URL is empty.
     */
    public static final int avatarPlaceholder = R.drawable.component_img_mmbr_avatar_user;

    /**
     * Shown while a grid image downloads; displayGridImage passes it as the loading image.
     */
    public static final int loadingPlaceholder = R.drawable.wincrm_bg_cont_loadingpic;

    /**
     * Shown by displayGridImage for an empty URL and passed as its failure image.
     */
    public static final int gridPlaceholder = R.drawable.wincrm_bg_cont_gridview_bg_sample;

    public static void clearCache()
    {
        // Only the memory cache is cleared; images stored through cacheOnDisk(true) below stay on
        // disk.
        ImageLoader.getInstance().clearMemoryCache();
    }

    public static void setScaledResource(int resource, ScaleImageView view)
    {
        // Only a bitmap resource can be measured here; any other drawable fails the cast, the
        // exception is logged and the view keeps its current image.
        try
        {
            BitmapDrawable bd = ((BitmapDrawable)WinCRMApp.getAppContext().getResources()
                    .getDrawable(resource));
            Bitmap bitmap = bd.getBitmap();
            // The dimensions are set before the image so the ScaleImageView already holds them
            // when the new resource is applied.
            view.setImageWidth(bitmap.getWidth());
            view.setImageHeight(bitmap.getHeight());
            view.setImageResource(resource);
        }
        catch (Exception e)
        {
            Logger.timeTraceError(e);
        }
    }

    public static void setScaledBitmap(Bitmap bitmap, ScaleImageView view)
    {
        // Same sizing order as setScaledResource, for a bitmap already in memory; a null bitmap
        // throws here and is only logged.
        try
        {
            view.setImageWidth(bitmap.getWidth());
            view.setImageHeight(bitmap.getHeight());
            view.setImageBitmap(bitmap);
        }
        catch (Exception e)
        {
            Logger.timeTraceError(e);
        }
    }

    public static void displayImage(String imageUrl, ImageView imageView)
    {
        // An empty or null URL never reaches the loader; the avatar placeholder is set directly.
        if (TextUtils.isEmpty(imageUrl))
        {
            imageView.setImageResource(avatarPlaceholder);
        }
        else
        {
            displayImageWithFallback(
                    imageUrl, imageView, avatarPlaceholder, avatarPlaceholder);
        }
    }

    public static void displayImageWithFallback(String imageUrl, final ImageView imageView,
            final int loadingResId, final int failResId)
    {
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel, and
        // EXACTLY_STRETCHED may scale the decoded image up as well as down to fit the view. With
        // resetViewBeforeLoading(false) the view keeps its previous image until onLoadingStarted
        // replaces it.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .resetViewBeforeLoading(false)
                .build();
        ImageLoader.getInstance().displayImage(imageUrl, imageView, options,
                new ImageLoadingListener()
                {

                    @Override
                    public void onLoadingComplete(String arg0, View arg1,
                            Bitmap arg2)
                    {
                        // A ScaleImageView gets the loaded bitmap's width and height before the
                        // bitmap itself, the same order as setScaledBitmap.
                        if (imageView instanceof ScaleImageView)
                        {
                            ((ScaleImageView)imageView).setImageWidth(arg2.getWidth());
                            ((ScaleImageView)imageView).setImageHeight(arg2.getHeight());
                            imageView.setImageBitmap(arg2);
                        }
                        else
                        {
                            imageView.setImageBitmap(arg2);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String arg0, View arg1)
                    {
                    }

                    @Override
                    public void onLoadingStarted(String arg0, View arg1)
                    {
                        try
                        {
                            // getDrawable throws Resources.NotFoundException for an unknown id, so
                            // the catch below covers a bad loadingResId and the view is left
                            // unchanged.
                            Drawable loadingImage = WinCRMApp.getAppContext().getResources()
                                    .getDrawable(loadingResId);
                            if (loadingImage != null)
                            {
                                if (imageView instanceof ScaleImageView)
                                {
                                    // Going through setScaledResource lets a ScaleImageView size
                                    // itself to the placeholder bitmap.
                                    setScaledResource(loadingResId, (ScaleImageView)imageView);
                                }
                                else
                                {
                                    imageView.setImageResource(loadingResId);
                                }
                            }
                        }
                        catch (Resources.NotFoundException e)
                        {
                            Logger.timeTraceError(e);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String arg0, View arg1,
                            com.nostra13.universalimageloader.core.assist.FailReason arg2)
                    {
                        try
                        {
                            // The failure path mirrors onLoadingStarted, using failResId instead
                            // of loadingResId.
                            Drawable failImage = WinCRMApp.getAppContext().getResources()
                                    .getDrawable(failResId);
                            if (failImage != null)
                            {
                                if (imageView instanceof ScaleImageView)
                                {
                                    setScaledResource(failResId, (ScaleImageView)imageView);
                                }
                                else
                                {
                                    imageView.setImageResource(failResId);
                                }
                            }
                        }
                        catch (Resources.NotFoundException e)
                        {
                            Logger.timeTraceError(e);
                        }
                    }
                });
    }

    public static void displayGridImage(String imageUrl, final ImageView imageView)
    {
        if (TextUtils.isEmpty(imageUrl))
        {
            // A ScaleImageView is sized to the grid placeholder bitmap, while a plain ImageView
            // just gets the resource.
            if (imageView instanceof ScaleImageView)
            {
                setScaledResource(gridPlaceholder, (ScaleImageView)imageView);
            }
            else
            {
                imageView.setImageResource(gridPlaceholder);
            }
        }
        else
        {
            // Grid images show the loading picture while downloading and fall back to the grid
            // sample on failure, unlike displayImage, which uses the avatar for both.
            ArticleImageLoader.displayImageWithFallback(
                    imageUrl, imageView, loadingPlaceholder, gridPlaceholder);
        }
    }

}
