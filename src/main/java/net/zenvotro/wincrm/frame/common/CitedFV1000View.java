/*
 * Shows every image of a cited resource stacked vertically in a LinearLayout that onCreate
 * inflates and getContentView returns. The base class builds the image views and starts loading
 * them. onLoaded then refills the container on the UI thread with those views in list order.
 * onImageLoaded sets each matching view's bitmap and sizes the view to the bitmap's pixel
 * dimensions.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.wincrm.R;

/**
 * 
 * 
 * 摘要：FV1000组件布局页面
 * 
 * 详细：FV1000组件布局页面，图片纵向排列
 * 
 */
public class CitedFV1000View extends CitedImageBaseView {

    private LinearLayout container;

    @Override
    public void onStateChanged(int state) {
        super.onStateChanged(state);
    }

    @Override
    public void onImageLoaded(int code, final String url, final Bitmap bitmap) {
    	
        super.onImageLoaded(code, url, bitmap);
        if (bitmap != null && imageViews != null) {
            String begin = ApkInfoUtils.toKey(url);
            for (ResizeableImageView imgView : imageViews) {
                // Views are matched by ApkInfoUtils.toKey key, not by the full URL. Every view whose tag
                // has the same key gets this bitmap.
                if (ApkInfoUtils.toKey(imgView.getTag().toString()).equals(begin)) {
                    imgView.setImageBitmap(bitmap);
                    // A view not yet added to a container may have no layout params, so a
                    // full-width, wrap-content set is created before its size is overwritten.
                    ViewGroup.LayoutParams params = imgView.getLayoutParams();
                    if (params == null) {
                        params = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    
                    // The view takes the bitmap's exact pixel size, so a 720x400 bitmap gives a
                    // 720x400 px view. This replaces the MATCH_PARENT width that onLoaded set when
                    // it added the view.
                    params.width = bitmap.getWidth();
                    params.height = bitmap.getHeight();
                    imgView.setLayoutParams(params);

                }
            }
        }
    }

    @Override
    public void onLoaded(final int resultCode, TreeItem resource) {
        super.onLoaded(resultCode, resource);
        // Container changes are posted to the activity's UI thread, and only a result code of 0
        // rebuilds the list.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (resultCode == 0) {
                    if (container != null) {
                        // Clearing first keeps a repeated load from adding the same views twice.
                        container.removeAllViews();
                    }
                    if (imageViews != null) {
                        for (ResizeableImageView imgView : imageViews) {
                            container.addView(imgView, container.getChildCount(),
                                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Activity activity, Bundle savedState) {
        super.onCreate(activity, savedState);
        container = (LinearLayout) inflater.inflate(R.layout.wincrm_wgt_cmmn_cited_fv1000_layout,
                null);
    }

    @Override
    public View getContentView() {
        return container;
    }

    @Override
    public void selectPage(int position) {

    }
}
