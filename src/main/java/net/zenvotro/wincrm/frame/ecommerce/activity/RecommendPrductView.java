/*
 * Shows a horizontal strip of recommended items, each a caption with a thumbnail above it, and
 * builds the strip only after every expected thumbnail has settled. setData clears the strip and
 * the bitmap cache, then starts a load for each item that has a local image file. Items with a
 * resUrl but no local file are stored as null at once. imageListener stores each loaded or failed
 * bitmap under its file name and asks isAllImagesLoaded whether every expected name is now
 * present; the first time it is, addItemViews builds the row. setScreenWidth must be called before
 * setData, because load sizes, thumbnail bounds and item widths all derive from it.
 */
package net.zenvotro.wincrm.frame.ecommerce.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageFileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import net.zenvotro.component.protocol.datamodle.ResourceList;
import net.zenvotro.component.protocol.datamodle.ResourceList.ResourceItem;
import net.zenvotro.component.resmgr.image.ResourcePaths;
import net.zenvotro.component.widget.MyHorizontalScrollView;
import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.wincrm.R;

public class RecommendPrductView extends LinearLayout
{
	
	protected static final String TAG = RecommendPrductView.class.getSimpleName();
	
	private View layoutView;
	private LayoutInflater inflater;
    private LinearLayout imageContainer;
    private MyHorizontalScrollView scrollView;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Keyed by file name. A null value marks an image that failed or has no local file, and it
     * still counts as settled.
     */
    private HashMap<String, Bitmap> bitmapCache;
    /**
     * Set once the row is built, so later callbacks cannot build it twice. setData clears it for
     * the next list.
     */
    private boolean itemViewsAdded;
    /**
     * Must be set by setData before any load callback arrives, since isAllImagesLoaded walks its
     * items.
     */
    private ResourceList recommendData;
    private int screenWidth;
    
    protected ImageLoadingListener imageListener = new ImageLoadingListener() {

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
		
		// A failure stores a null entry, so isAllImagesLoaded still finds the name and the row is
		// built with an empty thumbnail.
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			String pictureName = FileUtil.getFileName(imageUri);
			bitmapCache.put(pictureName, null);
    		if (isAllImagesLoaded()) {
    			addItemViews();
			}
		}
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// The key is the file name of the loaded URI, while isAllImagesLoaded looks for the
			// file name of each resUrl. A name reported here therefore counts only if it equals
			// the file name taken from an item's resUrl.
			String pictureName = FileUtil.getFileName(imageUri);
    		bitmapCache.put(pictureName, loadedImage);
    		if (isAllImagesLoaded()) {
				addItemViews();
			}
		}
	};
	
	MyHorizontalScrollView.ScrollStateListener scrollListener = new MyHorizontalScrollView.ScrollStateListener() {
		
		@Override
		public void onRightEdge() {
			
		}
		
		@Override
		public void onLeftEdge() {
			
		}
		
		@Override
		public void onLeaveRightEdge() {
			
		}
		
		@Override
		public void onLeaveLeftEdge() {
		}
	};
	
	private View.OnClickListener childClickListener;
	
	public RecommendPrductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
        this.imageLoader = ImageLoader.getInstance();
        this.bitmapCache = new HashMap<String, Bitmap>();
        initViews();
    }
	
	private void initViews()
    {
    	layoutView = inflater.inflate(R.layout.wincrm_wgt_prod_recommend_layout, this);
    	scrollView = (MyHorizontalScrollView)layoutView.findViewById(R.id.scrollview);
       	imageContainer = (LinearLayout)layoutView.findViewById(R.id.image_container);
    }
    
    private  Drawable createThumbDrawable(Bitmap bitmap) {
    	Drawable d = new BitmapDrawable(bitmap);
    	// Bounds are needed because setCompoundDrawables draws a drawable at its own bounds. For a
    	// screen width of 1080 the thumbnail is 1080/3 - 10 = 350 wide and 350*3/4 = 262 high.
    	// That is 4:3 and ten pixels narrower than the 360-wide item.
    	int width = screenWidth / 3 - 10;
    	d.setBounds(0, 0, width, width * 3 / 4);
        return d;
    }
    
    /**
     * Only items with a non-empty resUrl are counted, each file name once, so addItemViews runs
     * once the last of them reports back.
     */
    private boolean isAllImagesLoaded(){
    	// Once the row exists, the answer is no, so late callbacks do not append a second copy.
    	if (itemViewsAdded) {
    		return false;
    	}
    	HashSet<String> names = new HashSet<String>();
    	for (ResourceItem item : this.recommendData.getItems()) {
    		if (item.getResUrl() != null && !item.getResUrl().equals("")) {
    			names.add(FileUtil.getFileName(item.getResUrl()));
    		}
    	}
    	// If no item has a non-empty resUrl, the set is empty and containsAll returns true, so the
    	// empty row is built at once.
    	return bitmapCache.keySet().containsAll(names);
    }
    
    private void setItemTag(TextView view, ResourceItem item) {
    	view.setTag(item);
    }
    
    private Bitmap getCachedBitmap(String pictureName) {
    	
    	// Returns null both for a name never stored and for one stored as null.
    	String fileName = FileUtil.getFileName(pictureName);
    	
    	if (bitmapCache.containsKey(fileName)) {
    		return bitmapCache.get(fileName);
    	}
    	
    	return null;
    }
    
    private TextView getTextViewItems(){
    	TextView view = new TextView(context);
    	// Each item takes a third of the screen width, so three fit across. For 1080 the width is
    	// 360 and the scroll step becomes 370.
    	int itemWdith = this.screenWidth / 3;
    	view.setWidth(itemWdith);
    	view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    	view.setTextSize(12);
    	this.scrollView.setDistance(itemWdith + 10);
    	return view;
    }
    
    /**
     * Skips the same empty-resUrl items that isAllImagesLoaded leaves out. Views are appended, and
     * those already in imageContainer are kept.
     */
    public void addItemViews(){
    	// Set first, so any isAllImagesLoaded call from here on returns false.
    	itemViewsAdded = true;
    	ArrayList<ResourceItem> items = this.recommendData.getItems();
    	if (items != null) {
			for (Iterator<ResourceItem> iterator = items.iterator(); iterator
					.hasNext();) {
				ResourceItem item = iterator.next();
				if (item.getResUrl() == null || item.getResUrl().equals("")) {
					continue;
				}
				TextView textView = getTextViewItems();
				// The bitmap is looked up by the file name of resUrl, the same key that setData
				// and the listener use.
				textView.setCompoundDrawables(null, createThumbDrawable(getCachedBitmap(item.getResUrl())), null, null);
				// Only a listener set before the row is built is attached; setting one later does
				// not reach existing views. The tag lets that listener get the clicked
				// ResourceItem back from the view.
				if (this.childClickListener != null) {
					setItemTag(textView, item);
			    	textView.setOnClickListener(this.childClickListener);
				}
				String resName = item.getResName();
				if (resName != null) {
					textView.setText(resName);
				}
				imageContainer.addView(textView);
			}
    	}
    }
    
    
    public void loadImage(String pictureName) {
    	
    	// setData passes null when an item has no local file. That item is already in the cache as
    	// null, so nothing is loaded.
    	if (pictureName == null || pictureName.equals("")) {
			return;
		}
    	
    	ImageSize bound = ImageFileUtils.getImageSize(context.getResources(), pictureName);
    	
    	String fileName = ImageFileUtils.toUri(pictureName);
    	
    	// When the size lookup gives a zero side, the image is requested as a screen-width square
    	// with default options.
    	if (bound.getHeight() == 0 || bound.getWidth() == 0) {
    		ImageSize drawingSize = new ImageSize(this.screenWidth, this.screenWidth);
        	this.imageLoader.loadImage(fileName, drawingSize, null, imageListener);
        	return;
		}
    	
    	// Same thumbnail width as createThumbDrawable, so the decoded size fits the drawn size.
    	int width = this.screenWidth / 3 - 10;
    	
    	ImageSize drawingSize = ImageFileUtils.getImageSize(context.getResources(),width, pictureName);
    		
    	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig (Config.ARGB_8888)
			.displayer(new SimpleBitmapDisplayer()).build();
    	
    	this.imageLoader.loadImage(fileName, drawingSize, options, imageListener);
    }
    
    public void setData(ResourceList data) {
    	this.recommendData = data;
    	// Clearing before the loads start keeps bitmaps from the previous list from satisfying the
    	// new check.
    	bitmapCache.clear();
    	imageContainer.removeAllViews();
    	itemViewsAdded = false;
    	ArrayList<ResourceItem> items = this.recommendData.getItems();
    	for (Iterator<ResourceItem> iterator = items.iterator(); iterator
				.hasNext();) {
			ResourceItem resourceItem = iterator.next();
			
			String pictureName = ResourcePaths.findLocalFile(resourceItem.getResUrl());
			// An item with a URL but no local file is counted as settled now, since no load will
			// report it.
			if (pictureName == null && resourceItem.getResUrl() != null && !resourceItem.getResUrl().equals("")) {
				bitmapCache.put(FileUtil.getFileName(resourceItem.getResUrl()), null);
			}
			loadImage(pictureName);
		}
    	// Needed when no load reports back later, for example when no item has a local file. If a
    	// callback already built the row, itemViewsAdded makes this return false.
    	if (isAllImagesLoaded()) {
    		addItemViews();
    	}
    	
    }
    
    public void setChildClickLisenter(View.OnClickListener listener) {
    	this.childClickListener = listener;
    }
    
    public void setScreenWidth(int screenWidth) {
    	this.screenWidth = screenWidth;
    }
	
}
