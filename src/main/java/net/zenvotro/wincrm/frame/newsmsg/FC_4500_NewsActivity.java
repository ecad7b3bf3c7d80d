/*
 * Shows a news list filtered by a selectable tag. The tags appear both as an inline strip of text
 * views and as a four-column grid in a drop-down popup. Once content is ready, the tag list is
 * parsed from the resource's category config, the strip is built and page 1 is requested through
 * newsService.loadTagged, with results coming back through newsCallback. Both tag views send
 * clicks to selectTag, which keeps the strip, the grid and selectedTag in step and reloads from
 * page 1, while lastTag lets the callback tell a tag switch from a refresh of the same tag.
 */
package net.zenvotro.wincrm.frame.newsmsg;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.KeyValue;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.common.ListScrollManager;
import net.zenvotro.wincrm.frame.newsmsg.NewsCache.NewsCallback;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FC_4500_NewsActivity extends BaseNewsMsgActivity {
	
	private static final String TAG = FC_4500_NewsActivity.class.getSimpleName();
	
	/**
	 * Tag whose articles are shown. It is set from the parsed default, from the resource tree code
	 * when no tag list is configured, or by selectTag, and it may stay null, in which case loads
	 * go out with a null tag.
	 */
	private KeyValue selectedTag;
	private List<KeyValue> tags;
	private ImageView naviOpen;
	private View naviView;
	private LinearLayout naviChilds;
	private PopupWindow popupWindow;
	private GridView gridView;
	private TagAdapter gridAdapter;
	/**
	 * Tag of the last delivered result; onArticles compares it by toString with selectedTag to
	 * detect a tag switch.
	 */
	private KeyValue lastTag;
	private NewsListAdapter newsAdapter;
	
	@Override
	protected boolean savesOpenedArticle() {
		
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wincrm_acvt_cont_fc_4500_layout);
		
		newsListView = (XListView4Chat) findViewById(R.id.list);
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		
		naviView = findViewById(R.id.acvt_cont_fc4500_navi);
		naviChilds = (LinearLayout) findViewById(R.id.acvt_cont_fc4500_navi_childs);
		naviOpen = (ImageView) findViewById(R.id.acvt_cont_fc_4500_navi_open);
		naviOpen.setOnClickListener(openClickListener);
		
		// 设置头部
		headerContainer = (ViewGroup) layoutInflater.inflate(R.layout.wincrm_wgt_cmmn_cited_fv1000_layout, null);
		newsListView.addHeaderView(headerContainer);
		
		// Only pull-to-refresh is enabled, so further pages are not pulled from the list itself.
		newsListView.setPullLoadEnable(false);
		newsListView.setPullRefreshEnable(true);
		newsListView.setXListViewListener(listViewListener);
		newsListView.setOnItemClickListener(onItemClickListener);
		
		newsAdapter = new NewsListAdapter();
		newsListView.setAdapter(newsAdapter);

		if (!TextUtils.isEmpty(linkageKey)) {
			ListScrollManager.getInstance().bindTouchListener(linkageKey, newsListView);
		}

		// Pauses image loading while the list scrolls and flings, so decoding does not stall
		// scrolling.
		newsListView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, true, true));
		
	}
	
	/**
	 * Fills tags and selectedTag from the category string. An empty string gives no tag list, so
	 * showTags hides the bar, plus a single tag keyed "tag" whose value is the tree code.
	 * Malformed JSON is only logged, and tags keeps the entries added before the failure, possibly
	 * none.
	 */
	private void parseTags(String listTags) {
		
		if (TextUtils.isEmpty(listTags)) {
			String treeCode = currentResource.getConfig().getTreeCode();
			selectedTag = new KeyValue();
			selectedTag.setKey("tag");
			selectedTag.setValue(treeCode);
			return;
		}

		// The config encodes quotes as ^, so {^tags^:[...]} becomes {"tags":[...]} before parsing.
		listTags = listTags.replace("^", "\"");
		try {
			tags = new ArrayList<KeyValue>();
			JSONObject jsonTags = new JSONObject(listTags);
			if (jsonTags.has("tags")) {
				JSONArray jsonArray = jsonTags.getJSONArray("tags");
				for (int i = 0; i < jsonArray.length(); i++) {
					KeyValue tag = new KeyValue();
					JSONObject tagObj = jsonArray.getJSONObject(i);
					tag.setKey(tagObj.getString("key"));
					tag.setValue(tagObj.getString("value"));
					tag.setShowTxt(tagObj.getString("text"));
					
					// A tag whose "default" is "1" becomes the initial selection. If several are
					// marked the last one wins, and if none is, selectedTag keeps its current
					// value.
					if (tagObj.has("default") 
							&& "1".equals(tagObj.getString("default"))) {
						selectedTag = tag;
					}
					
					tags.add(tag);
				}
			}
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	
	/**
	 * Strip tap: selects the tag held on the view, then re-binds the grid, if it has been built,
	 * so its highlight follows.
	 */
	private View.OnClickListener tagClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			selectTag((KeyValue) v.getTag());
			if (null != gridAdapter) {
				gridAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private View.OnClickListener openClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The popup and its grid are built on first use only.
			if (popupWindow == null) {
				initTagPopup();
			}
			
			// Dismissing also fires the dismiss listener set in initTagPopup, which restores the
			// open icon.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				naviChilds.setVisibility(View.VISIBLE);
			} else {
				popupWindow.showAsDropDown(naviView,0,0);
				// INVISIBLE rather than GONE keeps the strip's space, so the bar does not collapse
				// under the drop-down.
				naviChilds.setVisibility(View.INVISIBLE);
				naviOpen.setImageResource(R.drawable.wincrm_ic_fc4500_close);
			}
		}
	};
	
	/**
	 * Appends one strip entry at the end; the tag object is set as the view's tag so
	 * findViewWithTag can locate it later.
	 */
	private void addTagView(KeyValue tag, int widthSurplus) {
		
		TextView textView = (TextView) layoutInflater.inflate(R.layout.wincrm_item_cont_fc4500_navi, null);
		textView.setTag(tag);
		textView.setText(tag.getShowTxt());
		// Measure specs of 0 are UNSPECIFIED, so the text is measured at its natural size.
		textView.measure(0, 0);
		textView.setOnClickListener(tagClickListener);
		
		ViewGroup.LayoutParams parent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		naviChilds.addView(textView, naviChilds.getChildCount(), parent);
		
	}
	
	/**
	 * Must run after parseTags; with no tags the whole navigation bar is hidden.
	 */
	private void showTags() {
		
		if (tags != null && !tags.isEmpty()) {
			naviView.setVisibility(View.VISIBLE);
			
			int widthSurplus = screenWidth - naviOpen.getMeasuredWidth();
			for (KeyValue tag : tags) {
				addTagView(tag, widthSurplus);
			}
			
			// findViewWithTag compares with equals, so the entry is marked only if its tag equals
			// selectedTag.
			View selectedView = naviChilds.findViewWithTag(selectedTag);
			if (selectedView != null) {
				selectedView.setSelected(true);
			}
		} else {
			naviView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Backs the popup grid with the same tags list and highlights the entry whose toString matches
	 * selectedTag.
	 */
	class TagAdapter extends BaseAdapter {

		public KeyValue getTagAt(int position) {
			return tags.get(position);
		}
		
		@Override
		public int getCount() {
			return tags == null ? 0 : tags.size();
		}

		@Override
		public Object getItem(int position) {
			return getTagAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView item = null;

	        if(convertView == null) {
	        	item = (TextView) layoutInflater.inflate(R.layout.wincrm_item_cont_fc4500_navi, null);
	        	
	            // A view inflated without a parent may carry no layout params, so fresh ones are
	            // made before the 40dp height is forced.
	            AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) item.getLayoutParams();
	            if (layoutParams == null) {
	            	layoutParams = new AbsListView.LayoutParams(0 , 0);
	            }
	            
	            layoutParams.height = ScreenUtils.dpToPx(FC_4500_NewsActivity.this, 40.0F);
	            layoutParams.width = AbsListView.LayoutParams.WRAP_CONTENT;
	            item.setLayoutParams(layoutParams);
	        } else {
	            item = (TextView) convertView;
	        }
	        
	        KeyValue tag = getTagAt(position);
	        if (selectedTag != null) {
				if (tag.toString().equals(selectedTag.toString())) {
					item.setBackgroundResource(R.drawable.wincrm_bg_cont_fc4500_navi_prs);
				} else {
					item.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				item.setBackgroundColor(Color.TRANSPARENT);
			}
	        item.setTag(tag);
	        item.setText(tag.getShowTxt());

	        return item;
	 	}
		
	}
	
	/**
	 * Builds the four-column tag grid and the popup that holds it; a grid item click selects that
	 * tag and closes the popup.
	 */
	private void initTagPopup() {
		
		gridView = (GridView) layoutInflater.inflate(R.layout.wincrm_wgt_cmmn_gridview, null);
		gridAdapter = new TagAdapter();
		gridView.setAdapter(gridAdapter);
		gridView.setNumColumns(4);
		// Columns split the screen width evenly, e.g. 1080 px gives four 270 px columns.
		gridView.setColumnWidth(screenWidth / 4);
        gridView.setGravity(Gravity.CENTER);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectTag((KeyValue) parent.getItemAtPosition(position));
				popupWindow.dismiss();
			}
        	
        });
        
        popupWindow = new PopupWindow(gridView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setContentView(gridView);
        // Height is 30% of the screen height, e.g. 1920 px gives 576 px.
        popupWindow.setHeight((int)(ScreenUtils.getScreenHeight(this)*0.3));
        popupWindow.setWidth(screenWidth);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EEFFFFFF")));
        // With outside touch and focus enabled, a tap outside or back closes the popup, which runs
        // the dismiss listener below.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				naviChilds.setVisibility(View.VISIBLE);
				naviOpen.setImageResource(R.drawable.wincrm_ic_fc4500_add);
			}
        	
        });
		
	}
	
	/**
	 * Switches the selection and reloads page 1; picking the tag that is already selected does
	 * nothing.
	 */
	private void selectTag(KeyValue tag) {
		
		// Tags are compared by toString, so two distinct objects with the same text count as the
		// same tag.
		if (selectedTag == null || !tag.toString().equals(selectedTag.toString())) {
			View lastView = naviChilds.findViewWithTag(selectedTag);
			if (lastView != null) {
				lastView.setSelected(false);
			}
			
			View curView = naviChilds.findViewWithTag(tag);
			if (curView != null) {
				curView.setSelected(true);
			}
			
			// The grid exists only after the popup has been opened once; its items are recoloured
			// directly because the grid is not re-bound here.
			if (gridView != null) {
				View lastGridItem = gridView.findViewWithTag(selectedTag);
				if (lastGridItem != null) {
					lastGridItem.setBackgroundColor(Color.TRANSPARENT);
				}
				
				View curGridItem = gridView.findViewWithTag(tag);
				if (curGridItem != null) {
					curGridItem.setBackgroundResource(R.drawable.wincrm_bg_cont_fc4500_navi_prs);
				}
			}
			
			// selectedTag must change before loadPage, which reads it for the request.
			selectedTag = tag;
			loadPage(1, true);
		}
		
	}
	
	/**
	 * 缓存加载回调
	 */
	private NewsCallback newsCallback = new NewsCallback() {

		@Override
		public void onLoadState(final int state) 
		{
			dismissLoading();
			ToastHelper.showMessage(FC_4500_NewsActivity.this, R.string.news_is_loading);
			// For NewsCache the state is the page index of the load that was already pending, so 1
			// ends a refresh and any other page ends a load-more.
			if(state == 1)
			{
				newsListView.stopRefresh();
			}
			else
			{
				newsListView.stopLoadMore();
			}
		}

		@Override
		public void onArticles(List<NewsItem> articles, int pageIndex) 
		{	
			dismissLoading();
			
			// A reset happens only when a tag is selected and differs from lastTag. Switching tags
			// resets the list, while refreshing the same tag, or having no tag, sends page 1
			// through showNewsPage.
			boolean resetItems = false;
			if (selectedTag != null) {
				if (lastTag == null) {
					resetItems = true;
				} else if (!selectedTag.toString().equals(lastTag.toString())) {
					resetItems = true;
				}
			}
			
			if (pageIndex == 1 && resetItems) {
				showNewsList(articles, newsAdapter);
			} else {
				showNewsPage(articles, pageIndex, newsAdapter);
			}
			
			// Recorded after display, so the next result is compared with the tag it actually
			// replaces.
			lastTag = selectedTag;
		}
	};
	
	/**
	 * Nothing is requested until a resource is set; toLoading is not used here.
	 */
	@Override
	protected void loadPage(int pageIndex, boolean toLoading) {
		if (currentResource != null) {
			showWaitingDialog();
			newsService.loadTagged(selectedTag, pageIndex, pageSize, newsCallback);
		}
	}

	/**
	 * Order matters here: tags must be parsed before showTags builds the strip and before page 1
	 * is loaded with the chosen tag.
	 */
	@Override
	protected void onContentReady() {
		
		super.onContentReady();
		
		parseTags(currentResource.getConfig().getCategory());
		showTags();
		loadPage(1, true);
	}
}
