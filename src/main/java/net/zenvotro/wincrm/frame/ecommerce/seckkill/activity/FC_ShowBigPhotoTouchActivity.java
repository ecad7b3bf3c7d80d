/*
 * Shows one image full screen in a zoomable TouchImageView, taking the image from the URL of the
 * current resource's config. The class overrides callbacks of ResourceDownloaderBaseActivity.
 * applyPage can add a back button, onContentReady starts the image download, and the load listener
 * puts the bitmap in the view and hides the loading indicator. If there is no resource or URL,
 * loading is dismissed and the view stays empty.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.widget.TouchImageView;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

public class FC_ShowBigPhotoTouchActivity extends ResourceDownloaderBaseActivity {
	
	/**
	 * Assigned in onCreate; the load callback writes to it, so it must be set before any image
	 * arrives.
	 */
	private TouchImageView photoView;
	 @Override
	    public void onSuccess() {
	    }

	    @Override
	    protected void onImageLoaded(int flag, String originUrl, Bitmap bitmap) {
	        super.onImageLoaded(flag, originUrl, bitmap);
	    }

	    @Override
	    protected void applyPage(PageLayout pageLayout) {
	        super.applyPage(pageLayout);

	        // The back button is shown and wired only when ChannelChecks allows it; otherwise the
	        // title bar is left as the base class set it.
	        if (ChannelChecks.isBackButtonEnabled()) {
	            titleBar.setBackBtnVisiable(View.VISIBLE);
	            titleBar.setBackListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    finish();
	                }
	            });
	        }
	    }

	    @Override
	    protected void onContentReady() {

	    	// Both fallbacks end the loading state, so a missing resource or an empty URL does not
	    	// leave the indicator showing.
	    	if (this.currentResource != null) {
	    		if (!TextUtils.isEmpty(currentResource.getConfig().getResUrl())) {
	    			// The target size is the screen width, with 0 passed as the height.
	    			com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize(ScreenUtils.getScreenWidth(this), 0);
	    	        ImageLoader imageLoader = new ImageLoader(this);
	    	        imageLoader.setListener(photoLoadCallback);
	    	        // The list holds one URL, so the callback receives the result for that single
	    	        // image.
	    	        ArrayList<String> imageUrlList = new ArrayList<String>();
	    	        imageUrlList.add(this.currentResource.getConfig().getResUrl());
	    	        imageLoader.loadImages(imageUrlList, size, null);
		    	}else {
		    		dismissLoading();
		    	}
	    	}else {
	    		dismissLoading();
	    	}
	    	
	    }
	    
	    private ImageLoader.LoadListener photoLoadCallback = new ImageLoader.LoadListener() {
	        // State changes are ignored; only a finished image updates the screen.
	        @Override
	        public void onStateChanged(int curState) {

	        }

	        @Override
	        public void onImageLoaded(int index, String imageUrl, Bitmap bitmap) {
	        	// Replaces whatever drawable the view held before, then ends the loading state.
	        	BitmapDrawable bd = new BitmapDrawable(bitmap);
	        	photoView.setImageDrawable(bd);
	            dismissLoading();
	       }
	    };

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Sets the layout first, because findViewById looks up the image view in it.
	        setContentView(R.layout.wincrm_wgt_sun100_touch_image);
	        photoView = (TouchImageView) findViewById(R.id.image);
	    }

}
