/*
 * Extends FV_1003_ListView to show an expandable list over the page's children, starting at child
 * index pageCount. onViewReady installs ItemAdapter and calls loadChildTrees, which loads each
 * shown child's tree and keeps one ImageLoader per child index in bitmapCache. Each row from
 * getView holds a title, an arrow image and a hidden container. The click listener, set in
 * onCreate after super, highlights the row, fills the container on the first open with views from
 * buildItemView and starts an ExpandAnimation. Views are found by ids derived from the row
 * position, so getView, highlightItem and the click listener must keep the same numbering.
 */
package net.zenvotro.wincrm.frame.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.zenvotro.component.common.ResourceListAdapter;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ImageLoader.LoadListener;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceFormat;
import net.zenvotro.component.resmgr.tree.ResourceFormat.FormatItem;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.widget.ExpandAnimation;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;

import org.json.JSONException;

/**
 * Expandable list. Each row from pageCount onward can open to show views built from its own
 * children. A click on list position 1 navigates instead of expanding.
 */
public class FV_1X03_ListView extends FV_1003_ListView {

    /**
     * log tag
     */
    private final String TAG = FV_1X03_ListView.class.getSimpleName();
    
    /**
     * image loaders by item position
     */
    private SparseArray<ImageLoader> bitmapCache = new SparseArray<ImageLoader>();

    /**
     * ItemAdapter
     */
    private ItemAdapter adapter;
    
    /**
     * click listener
     */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> listView, 
                			    View view, 
                			    int position, 
                			    long id) {
    	    
    	    // List position p maps to child index p - 1 + pageCount, e.g. position 1 with
    	    // pageCount 2 navigates to child 2.
    	    if (position == 1) {
    	        FV_1X03_ListView.this.navigateToItem(position - 1 + 
    	        		FV_1X03_ListView.this.pageCount);
    	    } else {
    	        FV_1X03_ListView.this.highlightItem(position, listView);
    		    // Containers carry their adapter row index as id (set in getView), and the clicked
    		    // list position minus 1 is used as that index.
    		    LinearLayout linearLayout = (LinearLayout) view.findViewById(position - 1);
    		    // The container is filled only while it is empty and hidden, so later clicks on
    		    // the same row reuse the built views and only animate.
    		    if (linearLayout.getChildCount() == 0 &&
    		    		linearLayout.getVisibility() == View.GONE) {
    		    	int itemPos = position - 1 + FV_1X03_ListView.this.pageCount;
				try {
					final TreeItem item = TreeItem.getOrLoad(
							FV_1X03_ListView.this.pageItem.getChildCode(itemPos));
                    // One view is built per child of the clicked item, and a null result is
                    // skipped without stopping the loop.
                    for (int i = 0; i < item.copyChildCodes().size(); i++) {
                        View itemView = FV_1X03_ListView.this.buildItemView(
                        		FV_1X03_ListView.this.inflater, i, itemPos, item);
                        if (itemView == null) {
                            continue;
                        }
                        // Each child view navigates from the clicked item to that child.
                        final TreeItem oItem = TreeItem.getOrLoad(item.getChildCode(i));
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NaviEngine engine = new NaviEngine(item, oItem, hostActivity);
                                engine.doAction();
                            }
                        });
                        itemView.setPadding(10, 0, 10, 0);

                        linearLayout.addView(itemView);
                    }
				} catch (DaoException e) {
					Logger.timeTraceError(e);
				} catch (JSONException e) {
					Logger.timeTraceError(e);
				}
    		      }
    		    // The animation starts on every non-navigating click, whether or not the container
    		    // was filled just now.
    		    ExpandAnimation expandAni = new ExpandAnimation(listView, linearLayout, position);
    		    linearLayout.startAnimation(expandAni);
    	    }
		}
    };
    
/**
 * 更新item的选中状态
 * @param item
 * @param listView
 */
private void highlightItem(int item, AdapterView<?> listView) {
    
    // Excludes the first pageCount children, the same count the adapter reports.
    int count = this.pageItem.copyChildCodes().size() - this.pageCount;
    
    // Goes over every adapter row. The clicked row gets the selected arrow, and every other row
    // gets the unselected arrow and has its container hidden. The clicked row's own container is
    // left to the animation.
    for (int i = 0; i < count; i++) {
        // Arrow ids are the row index + the adapter's row count, as set in getView.
        ImageView imgView = (ImageView) listView.findViewById(i + this.adapter.getCount());
        
        // item is the list position, so row item - 1 is the clicked one. For example, position 3
        // selects row 2.
        if (i == item -1) {
            Logger.traceArgs(TAG, "openItem:" + i);
            if (imgView != null) {
                imgView.setImageResource(R.drawable.component_img_cmmn_iten_select);
            }
        } else {
            View linearLayout = listView.findViewById(i);
            if (linearLayout != null) {
                linearLayout.setVisibility(View.GONE);   
            }
            
            if (imgView != null) {
                imgView.setImageResource(R.drawable.component_img_cmmn_iten_unselect);
            }
        }
        
    }
}

    /**
     * loads each child tree and starts loading its images
     */
    private void loadChildTrees() {
        // Every onLoaded callback dismisses the dialog, so it closes when the first child tree
        // arrives.
        this.showWaitingDialog();
        // Starts at pageCount, the same first child the adapter shows, and loads one tree per
        // child.
        for (int i = this.pageCount; i < this.pageItem.getChildCount(); i++) {
            try {           
                String treeCode = TreeItem.getOrLoad(this.pageItem.getChildCode(i)).getTreeCode();
                TreeLoader loader = new TreeLoader(this.hostActivity, treeCode);
                // The child index is captured for the callback. It is the same key buildItemView
                // later reads as viewPos.
                final int position = i;
                loader.setListener(new TreeLoader.Listener() {
                    @Override
                    public void onLoaded(int error, TreeItem item) {
                        FV_1X03_ListView.this.dismissLoading();
                        // The child code at this index is replaced by the loaded tree's code, so
                        // later lookups at this index use that tree.
                        FV_1X03_ListView.this.pageItem.setChildCode(position, item.getTreeCode());
                        ImageLoader imageLoader = new ImageLoader(FV_1X03_ListView.this.hostActivity);
                        // Keys are child indices from pageCount upward. For example, list position
                        // 3 with pageCount 2 reads key 4 in buildItemView.
                        FV_1X03_ListView.this.bitmapCache.put(position, imageLoader);
                        /**
                         * image loader listener 
                         */  
                        LoadListener imageListener = new LoadListener() {
                                @Override
                                public void onStateChanged(int state){};
                                @Override
                                public void onImageLoaded(int imgId, String imgUrl, Bitmap bmp) {}
                                
                            };
                        // The per-row listener does nothing, and load progress is reported through
                        // getLoadingListener.
                        imageLoader.setListener(imageListener);
                        // The target width is a quarter of the screen minus 8 dp.
                        com.nostra13.universalimageloader.core.assist.ImageSize size = new com.nostra13.universalimageloader.core.assist.ImageSize((FV_1X03_ListView.this.getScreenWidth() / 4) -
                        	ScreenUtils.dpToPx(FV_1X03_ListView.this.hostActivity, 8.0F), 0);
                        imageLoader.loadResourceImages(item, ResourceType.res, 
                        	size, FV_1X03_ListView.this.getLoadingListener());
                    }
                });
                loader.startLoad();
            } catch (DaoException ex) {
                Logger.timeTraceError(ex);
            } catch (JSONException je) {
                Logger.timeTraceError(je);
            }
        }
    }

    /**
     * Builds one vertical view for child formatPos of item from item's format entries. "T" entries
     * add a text view whose text getItemText picks by the entry's data. "I" entries add the
     * child's icon from the row's ImageLoader in bitmapCache. Entries of any other type add
     * nothing, and with no format the result is null.
     */
    public View buildItemView(LayoutInflater inflater, int formatPos, int viewPos, TreeItem item) {
        ArrayList<FormatItem> formatItems = this.getPositionEntries(formatPos, item);
        if (formatItems != null) {
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.wincrm_item_cmmn_1000_layout_vertical, null);
            for (int i = 0; i < formatItems.size(); i++) {
    
                FormatItem formatItem = formatItems.get(i);
                String type = formatItem.getType();
                String data = formatItem.getData();
                if (type == null || data == null) {
                    // One entry with a null type or data discards the whole view, including parts
                    // already added, and the caller skips it.
                    return null;
                }
                if (type.equals("T")) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                          LinearLayout.LayoutParams.WRAP_CONTENT, 
                                          LinearLayout.LayoutParams.WRAP_CONTENT);
                    TextView textView = new TextView(this.hostActivity);
                    textView.setText(getItemText(data, formatPos, item));
                    textView.setTextColor(this.hostActivity.getResources()
                                          .getColor(R.color.black));
                    textView.setTextSize(15);
                    textView.setPadding(20, 0, 20, 0);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    layout.addView(textView, params);
                }
                if (type.equals("I")) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                          LinearLayout.LayoutParams.WRAP_CONTENT, 
                                          LinearLayout.LayoutParams.WRAP_CONTENT);
                    ImageView imageView = new ImageView(this.hostActivity);
                    try {
                        TreeItem imgItem = TreeItem.getOrLoad(item.getChildCode(formatPos));
                        // Until loadChildTrees has finished this row, no loader is stored under
                        // viewPos and the launcher icon is used instead.
                        ImageLoader rowLoader = this.bitmapCache.get(viewPos);
                        Bitmap bitmap = rowLoader == null ? null
                        					: rowLoader.getBitmap(imgItem.getConfig().getIconUrl());
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeResource(this.hostActivity.getResources(), 
                                                                  R.drawable.ic_launcher);
                        }
                        // decodeResource can itself return null, in which case the image view
                        // stays empty but is still added.
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                        layout.addView(imageView, params);
                    } catch (DaoException ex) {
                        Logger.timeTraceError(ex);
                    } catch (JSONException je) {
                        Logger.timeTraceError(je);
                    }
                }
    
            }
    
            return layout;
        }
        
        return null;

    }

    /**
     * The format data selects the field: "resname" gives the resource name, "resdesc" the
     * description, and any other value null. Lookup failures are logged and also return null.
     */
    public String getItemText(String itype, int formatPos, TreeItem item) {
       String name = null;
       try {
            TreeItem imgItem = TreeItem.getOrLoad(item.getChildCode(formatPos));
            if (imgItem != null) {
                if (itype.equals("resname")) {
                    name =  imgItem.getConfig().getResName();
                } else if (itype.equals("resdesc")){
                    name =  imgItem.getConfig().getResDesc();
                }
            }
        } catch (DaoException ex) {
            Logger.timeTraceError(ex);
        } catch (JSONException je) {
            Logger.timeTraceError(je);
        }
        return name;
        
    }
    
    @Override
	protected void onBitmapLoaded(int imgId, String imgUrl, Bitmap bmp) {
		// The adapter is null until onViewReady runs, so bitmaps arriving earlier only reach the
		// superclass.
		super.onBitmapLoaded(imgId, imgUrl, bmp);
		
		if (this.adapter != null) {
		    this.adapter.notifyDataSetChanged();
		}
	}
    @Override
    public void onCreate(Activity context, Bundle status) {
        super.onCreate(context, status);
        
        // Replaces the click listener set by the superclass's onCreate.
        this.listView.setOnItemClickListener(this.itemClickListener);
    }
    
    /**
     * pos is not used, so every position of an item gets that item's whole format list.
     */
    ArrayList<FormatItem> getPositionEntries(int pos, TreeItem item) {
    	return this.getFormatEntries(item);
    }
    
    ArrayList<FormatItem> getFormatEntries(TreeItem item) {
        ResourceFormat format = item.getParam();
        if (format != null) {
            return format.items;
        }
        return null;
    }

    @Override
    protected void onViewReady() {
        super.onViewReady();
        
        // The adapter set up by the superclass is replaced by one that skips the first pageCount
        // children. The child trees are loaded after it is installed.
        this.adapter = new ItemAdapter(this.pageItem, this.getImageLoader(), this.resType);
        this.listView.setAdapter(this.adapter);
        
        this.loadChildTrees();
    }

    class ItemAdapter extends ResourceListAdapter {
         
        public ItemAdapter(TreeItem rootItem, ImageLoader loader, ResourceType type) {
             super(rootItem, loader, type);
        }
        
        @Override
        public int getCount() {
            // Clamped at 0 when there are fewer children than pageCount, e.g. 3 children with an
            // offset of 5 gives 0.
            int count = this.resourceList.getChildCount() - FV_1X03_ListView.this.pageCount;
            return count < 0 ? 0 :count;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
           
            // The title view is built for child index pageCount + position, with that child's
            // image.
            LinearLayout mainTitleLayout = (LinearLayout) FV_1X03_ListView.this.itemHelper
            	.createItemView(FV_1X03_ListView.this
                    .hostActivity, 
                    FV_1X03_ListView.this.fvCode, 
                    FV_1X03_ListView.this.inflater, 
                    FV_1X03_ListView.this.pageCount + position, 
                    FV_1X03_ListView.this
                    .loadItemImage(FV_1X03_ListView.this.pageCount + position));
            
            ImageView imgArrow = new ImageView(FV_1X03_ListView.this.hostActivity);

            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.rightMargin = 30;

            // highlightItem looks up the arrow by position + row count and the container by position.
            imgArrow.setId(position + getCount());
            imgArrow.setImageResource(R.drawable.component_img_cmmn_iten_unselect);
            imgArrow.setLayoutParams(lParams);
            mainTitleLayout.addView(imgArrow);

            LinearLayout mainLinearLayout = new LinearLayout(FV_1X03_ListView.this.hostActivity);
            mainLinearLayout.setOrientation(LinearLayout.VERTICAL);

            mainLinearLayout.addView(mainTitleLayout);

            LinearLayout linearLayout = (LinearLayout) FV_1X03_ListView.this
            							.inflater.inflate(
                            			R.layout.wincrm_item_cmmn_linearlayout, 
                            			null);
            linearLayout.setId(position);
            mainLinearLayout.addView(linearLayout);
            // The container starts hidden and empty, which is the state the click listener checks
            // before filling it.
            linearLayout.setVisibility(View.GONE);
            return mainLinearLayout;
        }
    }
    
}
