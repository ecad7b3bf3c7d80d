/*
 * Searches news by keyword and keeps a comma-separated history of past keywords in preferences
 * under "history_key". Focusing the input fills and shows the history list. Picking an entry, or
 * pressing the search button, runs searchKeyword, which stores the keyword and requests page 1
 * through newsService.loadSearch. Results come back through newsCallback, which replaces the list
 * on page 1 and adds later pages, and a preset keyword from resources is searched as soon as the
 * views are built.
 */
package net.zenvotro.wincrm.frame.newsmsg;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.newsmsg.NewsCache.NewsCallback;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsItem;

public class FC_4501_SearchNewsActivity extends BaseNewsMsgActivity {

	
	private EditText searchInput;
	private ListView historyList;
	private ArrayAdapter<String> historyAdapter;
	private NewsListAdapter resultAdapter;
	private String keyword;
	
	/**
	 * Must run after setContentView. It ends with an initial search, so every field that
	 * searchKeyword uses is assigned before that call.
	 */
	private void initViews() {
		
		newsListView = (XListView4Chat)findViewById(R.id.list);
		historyList = (ListView)findViewById(R.id.his_key);
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id)
			{
				String key = (String)parent.getItemAtPosition(position);
				searchInput.setText(key);
				searchKeyword();
			}
			
		});
		
		List<String> list = new ArrayList<String>();
		historyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, list);
		historyList.setAdapter(historyAdapter);
		
		titleBar = (TitleBarView)findViewById(R.id.title_bar);
		
		// 设置搜索头部
		headerContainer = (ViewGroup) layoutInflater.inflate(R.layout.wincrm_wgt_cmmn_cited_fv1000_layout, null);
		newsListView.addHeaderView(headerContainer);
		
		newsListView.setPullLoadEnable(false);
		// Both pull gestures are off, so only searchKeyword starts a load.
		newsListView.setPullRefreshEnable(false);
		newsListView.setXListViewListener(listViewListener);
		newsListView.setOnItemClickListener(onItemClickListener);
		
		// The consumer channel gets a spaced, divided list with ArticleAdapter; other channels use
		// the plain NewsListAdapter.
		if (ChannelChecks.isConsumerChannel()) 
		{
			newsListView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			newsListView.setDivider(new ColorDrawable(Color.parseColor("#EDEDED")));
			newsListView.setDividerHeight(15);
			newsListView.invalidate();
			resultAdapter = new ArticleAdapter();
		}else{
			resultAdapter = new NewsListAdapter();
		}
		
		newsListView.setAdapter(resultAdapter);
		newsListView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, true, true));
		
		searchInput = (EditText)findViewById(R.id.fc_4501_search_et);
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			// ArrayAdapter.addAll needs API 11, hence the suppression.
			@SuppressLint("NewApi")
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// The adapter is refilled from preferences on every focus, so it shows
					// keywords saved since it was last visible.
					ArrayAdapter<String> adapter = (ArrayAdapter<String>)historyList.getAdapter();
					adapter.clear();
					String historys = PreferenceStore.getString(FC_4501_SearchNewsActivity.this, "history_key");
					if (historys != null)
					{
						adapter.addAll(historys.split(","));
					}
					adapter.notifyDataSetChanged();
					historyList.setVisibility(View.VISIBLE);
				}
				else
				{
					historyList.setVisibility(View.GONE);
				}
			}
			
		});
		
		findViewById(R.id.fc_4501_search_btn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				searchKeyword();
			}
						
		});
		
		searchInput.setText(getResources().getString(R.string.mmbr_goddess));
		searchKeyword();
	}
	
	private void searchKeyword() {
		// Clearing focus hides the history list through the focus listener.
		searchInput.clearFocus();
		keyword = searchInput.getEditableText().toString().trim();
		if (TextUtils.isEmpty(keyword))
		{
			ToastHelper.showMessage(this, R.string.input_search_key);
		}
		else
		{
			// New keywords are prepended, so the list runs newest first, e.g. "b,a" plus "c"
			// becomes "c,b,a". The check is String.contains on the joined text, so a keyword
			// already appearing anywhere in it is not added again.
			String historys = PreferenceStore.getString(this, "history_key");
			if (historys == null)
			{
				historys = keyword;
				PreferenceStore.putString(this, "history_key", historys);
			}
			else if (!historys.contains(keyword))
			{
				StringBuilder builde = new StringBuilder(historys);
				builde.insert(0, keyword+",");
				historys = builde.toString();
				PreferenceStore.putString(this, "history_key", historys);
			}
			showWaitingDialog();
			loadPage(1, false);
		}
	}
	
	@Override
	protected void loadPage(int pageIndex, boolean toLoading) {
		// Uses a fixed page size of 20 rather than the inherited one.
		newsService.loadSearch(keyword, pageIndex, 20, newsCallback);
	}
	
	private NewsCallback newsCallback = new NewsCallback()
	{

		@Override
		public void onLoadState(final int state)
		{
			dismissLoading();
			ToastHelper.showMessage(FC_4501_SearchNewsActivity.this, R.string.news_is_loading);
			// The state is the page of the request that was already pending: 1 ends a refresh, any
			// other value ends a load-more.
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
			// Page 1 replaces the shown results; later pages are added to them.
			if (pageIndex == 1)
			{
				showNewsList(articles, resultAdapter);
			}
			else
			{
				showNewsPage(articles, pageIndex, resultAdapter);
			}
		}

	};

	@Override
	protected boolean savesOpenedArticle() 
	{
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		// The first back press only closes an open history list.
		if (historyList.getVisibility() == View.VISIBLE)
		{
			historyList.setVisibility(View.GONE);
			searchInput.clearFocus();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wincrm_acvt_cont_fc_4501_search_layout);
		
		initViews();
		
	}
	
}
