/*
 * Shows a page's child items as a grid built from a ListView whose rows each hold columnCount
 * cells, below an OilPriceHeader added as the list header. onCreate inflates the layout and wires
 * the list, header and adapter; onViewReady then reads the column count and start index from the
 * page's settings, passes the start index to the header and preloads child images from that index
 * on. The adapter skips the first startIndex children, maps each row position to child indices and
 * fills every cell with image and name as the page's format items ask; a click on a cell opens
 * that child through NaviEngine. The lifecycle methods pause, resume and release the header, and
 * the first onStop schedules a scroll that brings the first grid row to the top.
 */
package net.zenvotro.wincrm.frame.common.nearby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResItemViewBuilder;
import net.zenvotro.component.common.ResourceListAdapter;
import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.ResourceFormat;
import net.zenvotro.component.resmgr.tree.ResourceFormat.FormatItem;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.widget.ResizeableImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.weather.OilPriceHeader;

import org.json.JSONException;

/**
 * fv_1w00页面
 */
public class FV_1W00_ListView extends ResourcePageBase {

	private final String TAG = FV_1W00_ListView.class.getSimpleName();

	private ListView listView;
	private ProductAdapter listAdapter;
	private ResourceFormat resource = null;
	private View rootView;

	/**
	 * Cells per row; stays 3 unless readColumnCount parses a value.
	 */
	private int columnCount = 3;
	
	private OilPriceHeader headerView; //用于抬线头
	/**
	 * Children with an index below it are left out of the grid; stays 0 when the spec is empty or
	 * does not parse.
	 */
	private int startIndex; //指定横向抬线开始的位置 
	private boolean scrollPending = true; //用于标记列表到中部位置

	/**
	 * A null bitmap leaves the view as it was; otherwise the view is sized to the bitmap's pixel
	 * size.
	 */
	private void loadImage(ResizeableImageView iv, Bitmap bitmap) {
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			iv.resize(bitmap.getWidth(), bitmap.getHeight());
		}
	}

	private void initListView() {
		
		listView = (ListView) this.rootView.findViewById(R.id.list);
		listView.setDivider(null);
		
		titleBar = (TitleBarView) this.rootView.findViewById(R.id.title_bar);
		titleBar.setBackBtnVisiable(View.GONE);
		
		listAdapter = new ProductAdapter(pageItem, getImageLoader(), resourceType, hostActivity);
		
		headerView = new OilPriceHeader(hostActivity);
		
		// The header goes in before setAdapter, which older ListView versions require, and takes
		// list position 0, so adapter row 0 is list position 1.
		listView.addHeaderView(this.headerView.getHeadView());
		listView.setAdapter(listAdapter);
		
	}

	private void readColumnCount() {
		
		resource = pageItem.getParam();
		
		if (resource != null) {
			
			FormatItem formatItem = null;

			// Stops at the first item of type "I"; if none matches, formatItem is left as the last
			// item and its max is read, and an empty item list leaves it null and columnCount
			// unchanged.
			for (int n = 0, t = resource.items.size(); n < t; n++) {
				formatItem = resource.items.get(n);
				if ("I".equals(formatItem.getType())) {
					break;
				}
			}
			
			if (formatItem != null) {
				String max = formatItem.getValue("max");
				if (!TextUtils.isEmpty(max)) {
					try {
						// A value that does not parse is logged and columnCount keeps its value.
						columnCount = Integer.parseInt(max);
					} catch (Exception ex) {
						Logger.timeTraceArgs(TAG, ex.getMessage());
					}
				}
			}
		}
	}

	/*
	 * ***************life circle**************
	 */
	@Override
	public void onCreate(Activity hostActivity, Bundle savedInstanceState) {
		super.onCreate(hostActivity, savedInstanceState);
		
		// 获取该类用来展示的view
		this.rootView = inflater.inflate(
				R.layout.wincrm_acvt_cmmn_fv_1w00_list_layout, null);

		initListView();
	}

	@Override
	public void onLoadFinished() {
		
		// A null adapter means onCreate has not built the list yet.
		if (this.listAdapter != null) {
			this.listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 获取视图
	 */
	@Override
	public View getContentView() {
		
		return this.rootView;
	}
	
	/*
	 * ***************life circle end**************
	 */

	@Override
	public void onPause() {
		super.onPause();
		if (null != headerView) {
			headerView.release();
		}
		// Dropping every queued callback also drops the scroll posted by onStop if its 500 ms have
		// not passed.
		if (null != this.handler) {
			//移除所有回调函数
			this.handler.removeCallbacksAndMessages(null);
		}
	}
	
    @Override
    public void onStop() {
    	super.onStop();
    	// Only the first onStop schedules the scroll; 500 ms later list position 1, the first grid
    	// row, is put at the top edge, moving the header out of view.
    	if (scrollPending) {
    		scrollPending = false;
    		this.handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					listView.setSelectionFromTop(1, 0);
				}
			}, 500);
    	}
    	if (headerView != null) {
			headerView.resume(); //继续
		}
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (headerView != null) {
			headerView.pause(); //暂停
		}
    }
	
    @Override
	protected AdapterView<?> getListView() {
		
		return this.listView;
	}

	@Override
	protected void onViewReady() {
		
		listAdapter.setResourceList(pageItem);
		
		ResItemViewBuilder rivb = new ResItemViewBuilder(pageItem, ScreenUtils.getScreenWidth(hostActivity));
		readColumnCount();

		// A spec that does not parse is logged and leaves startIndex unchanged; the header gets
		// data only for a positive start index.
		if(!TextUtils.isEmpty(pageItem.getConfig().getSpec())){
				
			try {
				startIndex = Integer.parseInt(pageItem.getConfig().getSpec());
			} catch (Exception e) {
				Logger.timeTraceArgs(this.TAG,e.getMessage());
			} 
			
			if (startIndex > 0) {
				headerView.setData(pageItem, startIndex);
			}
		}
		
		// With a known resource type the cell images are half the screen wide and their URLs are
		// preloaded; otherwise loading is dismissed and the rows are drawn at once.
		if (rivb.getResourceType() != ResourceType.notype) {
			setResourceType(rivb.getResourceType());
			setImageWidth(this.getScreenWidth() / 2);
			setImageHeight(0);
			listAdapter.setConfig(rivb.getResourceType());
			ArrayList<String> urls = new ArrayList<String>();

			// Only children from startIndex on are preloaded, matching the cells; the res type
			// collects getResUrl, ressub collects getResSubUrl, other types add nothing, and a
			// child that fails to load is logged and skipped.
			for (int i = startIndex; i < pageItem.copyChildCodes().size(); ++i) {
				try {
					TreeItem childItem = TreeItem.getOrLoad(pageItem.getChildCode(i));
					if (getResourceType() == ResourceType.res) {
						urls.add(childItem.getConfig().getResUrl());
					} else if (getResourceType() == ResourceType.ressub) {
						urls.add(childItem.getConfig().getResSubUrl());
					}
				} catch (ContentDao.DaoException ex) {
					Logger.timeTraceError(ex);
				} catch (JSONException ex) {
					Logger.timeTraceError(ex);
				}
			}
			this.preloadUrls(urls);
		} else {
			dismissLoading();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
		rivb.release();
	}

	/**
	 * Stores the absolute child index, startIndex included, so a click loads that child and runs
	 * NaviEngine's action; a load failure is logged and nothing opens.
	 */
	private class ProductClickListener implements View.OnClickListener {
		private int position = -1;

		public ProductClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			NaviEngine engine = null;
			try {
				
				engine = new NaviEngine(FV_1W00_ListView.this.pageItem,
						TreeItem.getOrLoad(FV_1W00_ListView.this.pageItem.getChildCode(position)),
						FV_1W00_ListView.this.hostActivity);
				engine.doAction();
			} catch (ContentDao.DaoException ex) {
				Logger.timeTraceError(ex);
			} catch (JSONException ex) {
				Logger.timeTraceError(ex);
			}
		}

	}

	public class ProductAdapter extends ResourceListAdapter {

		/**
		 * These are fields, not locals, so when a cell's name is empty the values from the last
		 * named cell are used in the shrink check.
		 */
		private int textLength;// 名称字符串长度
		private float textWidth;// 名称字符串的像素宽度
		private int maxTextWidth;// 名称最大像素宽度
		
		public ProductAdapter(TreeItem resourceList, ImageLoader imageLoader,
				ResourceType resourceType, Context context) {
			super(resourceList, imageLoader, resourceType);
			// Sets the page's inflater, which getView uses to build rows.
			FV_1W00_ListView.this.inflater = (LayoutInflater) FV_1W00_ListView.this.hostActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}

		@Override
		public int getCount() {
			
			// No children gives no rows. Otherwise the count is cnt / columnCount
			// rounded up, so 7 children in 3 columns give 3 rows.
			int cnt = super.getCount() - FV_1W00_ListView.this.startIndex;
			
			int rows = 0;
			if (cnt <= 0) {
				rows = 0;
			} else {
				rows = cnt / FV_1W00_ListView.this.columnCount;
				if (cnt % FV_1W00_ListView.this.columnCount != 0) {
					rows++;
				}
			}
			
			return rows;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductHolderList phl;
		
			// Index of this row's first child: with startIndex 2 and 3 columns, row 1 covers
			// children 5, 6 and 7.
			int startpos = FV_1W00_ListView.this.startIndex + FV_1W00_ListView.this.columnCount * position;
			
			// A recycled row keeps its holder list in the tag; a new row gets columnCount cells
			// appended in order, each with its holder.
			if (convertView != null) {
				phl = (ProductHolderList) convertView.getTag();
			} else {
				phl = new ProductHolderList();
				ViewGroup viewGroup = (ViewGroup) FV_1W00_ListView.this.inflater.inflate(
						R.layout.wincrm_item_cmmn_2100_layout, null);
				for (int i = 1; i <= FV_1W00_ListView.this.columnCount; ++i) {
					View view = FV_1W00_ListView.this.inflater.inflate(R.layout.wincrm_item_cmmn_2000_layout, null);
					view.setPadding(0, 0, 0, 0);
					view.setBackgroundColor(Color.TRANSPARENT);
					viewGroup.addView(view, viewGroup.getChildCount());
					
					ProductHolder ph = new ProductHolder();
					ph.productImage = (ResizeableImageView) view.findViewById(R.id.product_image);
					ph.nameText = (TextView) view.findViewById(R.id.product_name);					

					ph.videoIcon = view.findViewById(R.id.vedio_icon);
					
					ph.itemRoot = view;
					phl.add(ph);
				}
				viewGroup.setTag(phl);
				convertView = viewGroup;
			}

			for (int i = 0; i < phl.size(); ++i) {
				ProductHolder ph = phl.get(i);

				// Checked against the full child count, so with 7 children from index 0 in 3
				// columns, row 2 shows child 6 and hides the other two cells.
				int curpos = startpos + i;
				// A cell past the last child is hidden.
				if (curpos >= resourceList.copyChildCodes().size()) 
                {
					ph.itemRoot.setVisibility(View.GONE);
					continue;
				}

				if (i == 0) 
                {
					ph.itemRoot.setPadding(0, 0, 0, 0);
				} 
                else 
                {
					int diff = (i + 1) % FV_1W00_ListView.this.columnCount;
					if (diff == 0) 
                    {
						ph.itemRoot.setPadding(0, 0, 0, 0);
					} 
                    else 
                    {
						ph.itemRoot.setPadding(0, 0, 0, 0);
					}
				}
				
				// Visibility is set back on every bind because a recycled cell may have been
				// hidden for an earlier row.
				ph.itemRoot.setVisibility(View.VISIBLE);
				ph.itemRoot.setOnClickListener(new ProductClickListener(curpos));
				String name = getResourceName(curpos);
				
				
				if (!TextUtils.isEmpty(name)) // 用来确定字体大小
				{
					textLength = name.length();
					// Estimated width: the character count times the view's text size converted as
					// sp by applyDimension.
					textWidth = textLength
							* TypedValue
									.applyDimension(TypedValue.COMPLEX_UNIT_SP,
											ph.nameText.getTextSize(),
											FV_1W00_ListView.this.hostActivity.getResources()
													.getDisplayMetrics());
				}

				// Without format items each cell shows its image and a one-line name cut with an
				// ellipsis at 10 px less than the image width.
				if (FV_1W00_ListView.this.resource == null) 
                {
					Bitmap bmp = loadBitmap(curpos);
					loadImage(ph.productImage, bmp);
					ph.nameText.setEllipsize(TextUtils.TruncateAt.END);
					ph.nameText.setSingleLine(true);
					ph.nameText.setMaxWidth(FV_1W00_ListView.this.getImageWidth() - 10);
					ph.nameText.setText(getResourceName(curpos));
				} 
                else 
                {
					FormatItem formatItem = null;
					// Both views start hidden and each format item of type "I" or "T" shows its
					// view again, so items of other types add nothing.
					ph.productImage.setVisibility(View.GONE);
					ph.nameText.setVisibility(View.GONE);
					for (int n = 0, t = FV_1W00_ListView.this.resource.items.size(); n < t; n++) 
                    {
						formatItem = FV_1W00_ListView.this.resource.items.get(n);
						if ("I".equals(formatItem.getType())) 
                        {
							ph.productImage.setVisibility(View.VISIBLE);
							Bitmap bmp = loadBitmap(curpos);
							loadImage(ph.productImage, bmp);
						} 
                        else if ("T".equals(formatItem.getType())) 
                        {
							float fontScale = FV_1W00_ListView.this.hostActivity.getResources()
									.getDisplayMetrics().density;
							maxTextWidth = FV_1W00_ListView.this.getImageWidth();
							// Shrinks text only at density 1.0, to fit the image width.
							// (maxTextWidth - 20) / textLength is integer division, done before
							// the + 0.5.
							if (textWidth >= maxTextWidth && fontScale == 1.0) 
                            {
								// For example, an image width of 540 and a 10-character name give
								// (540 - 20) / 10 = 52, so the size set is 52.5 sp.
								float size = fontScale * ((maxTextWidth - 20) / textLength)
										+ 0.5f;
								ph.nameText.setTextSize(size);
							}
							ph.nameText.setVisibility(View.VISIBLE);
							ph.nameText.setSingleLine(true);
							ph.nameText.setText(getResourceName(curpos));
						}
					}
				}
			}

			return convertView;
		}

	}

	// 保存item中布局中的view
	static class ProductHolder {
		ResizeableImageView productImage;
		TextView nameText;
		View itemRoot;

		View videoIcon;
	}

	// 保存每一行item的布局
	static class ProductHolderList {
		/**
		 * One holder per cell, in the same left-to-right order in which the cell views were added
		 * to the row.
		 */
		private List<ProductHolder> holders = new ArrayList<ProductHolder>();

		public int size() 
        {
			return this.holders.size();
		}

		public ProductHolder get(int pos) 
        {
			return this.holders.get(pos);
		}

		public void add(ProductHolder ph) 
        {
			this.holders.add(ph);
		}
	}

}
