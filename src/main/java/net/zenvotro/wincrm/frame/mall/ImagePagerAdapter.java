/*
 * Feeds a ViewPager from a caller-supplied list of ResizeableImageView pages, with subclasses
 * supplying each page's image URL through getImageUrl. setImages replaces the page list and
 * notifies the pager. instantiateItem attaches the page at a position to the pager and starts an
 * image load for it, while destroyItem detaches it. clearImages recycles each page's bitmap and
 * empties the list. The list is created in the constructor, so every method works on a non-null
 * list from construction on.
 */
package net.zenvotro.wincrm.frame.mall;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.ResizeableImageView;

public abstract class ImagePagerAdapter extends PagerAdapter {

	/**
	 * Loader that instantiateItem uses to fetch a page's URL into the inner ImageView of that
	 * page.
	 */
	private ImageLoader imageLoader;
	/**
	 * Pages in pager order: position n is shown by imageViews.get(n), and the same view object
	 * serves as the pager's key for that page.
	 */
	protected List<ResizeableImageView> imageViews;
	
	public ImagePagerAdapter(ImageLoader imageLoader){
	    
	    setImageLoader(imageLoader);
	}

	private void setImageLoader(ImageLoader imageLoader) {
		
	    this.imageLoader = imageLoader;
	    imageViews = new ArrayList<ResizeableImageView>();
	}
	
	/**
	 * Takes the current drawable, detaches it, then recycles its bitmap only if it is a
	 * BitmapDrawable whose bitmap is not already recycled; other drawables are only detached.
	 */
	private void recycleImage(ResizeableImageView imageView){
	    
        Drawable last = imageView.getDrawable();
        // Detaching before recycling keeps the view from drawing a bitmap that has just been
        // recycled.
        imageView.setImageBitmap(null);
        if (last != null && last instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) last).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
	}
		
	@Override
	public void startUpdate(View container) {}
	
	@Override
	public int getCount() {
		
	    return imageViews == null ? 0 : imageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		
	    // instantiateItem returns the page view itself as the key, so identity comparison is
	    // enough here.
	    return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
        
	    ResizeableImageView imageView = imageViews.get(position);
	    // A load starts only when the view carries a tag and the subclass returns a non-empty URL;
	    // otherwise the page is added showing whatever it already holds.
	    if (imageView.getTag() != null) {
    	    String imageUrl = getImageUrl(position);
    	    if (!TextUtils.isEmpty(imageUrl)) {
    	        imageLoader.displayImage(imageUrl, imageView.getImageView(), null);
    	    }
	    }
	    
	    // The container must be a ViewPager, or this cast throws ClassCastException.
	    ViewPager viewPager = (ViewPager) container;
        viewPager.addView(imageView);
		
        return imageView;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		
	    // After setImages shrinks the list, the pager can still ask to destroy old positions; for
	    // example, going from 5 pages to 3 and then calling destroyItem(4) skips the lookup
	    // instead of throwing IndexOutOfBoundsException.
	    if (position < getCount()) {
	        ResizeableImageView imageView = imageViews.get(position);
    		
    		ViewPager viewPager = (ViewPager) container;
    		viewPager.removeView(imageView);
	    }
	}

	/**
	 * Returning null or an empty string for a position makes instantiateItem skip loading that
	 * page.
	 */
	public abstract String getImageUrl(int position);

	@Override
	public void finishUpdate(View container) {
        
    }

	@Override
    public Parcelable saveState() {
        
	    // No pager state is saved, and restoreState below ignores what it is given.
	    return null;
    }

	@Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        
    }
	
	/**
	 * Copies the entries into the adapter's own list, so later changes to the argument do not
	 * reach the pager; null or empty leaves zero pages.
	 */
	public void setImages(List<ResizeableImageView> list) {
	    
	    imageViews.clear();
	    if (list != null && !list.isEmpty()) {
            imageViews.addAll(list);
        }
	    
	    notifyDataSetChanged();
	}
	
	/**
	 * Recycles every page bitmap and empties the list, but does not call notifyDataSetChanged
	 * itself.
	 */
	public void clearImages(){
        if(imageViews != null){
            for(ResizeableImageView image : imageViews){
                recycleImage(image);
            }
            imageViews.clear();
        }
    }
}
