/*
 * Lists stored articles page by page on the shared news-list screen, reading each page from
 * NewsCache.getStoredArticles with the base page size. Pull-to-load is on and pull-to-refresh is
 * off, so page 1 loads once from onContentReady and later pages arrive through load-more.
 */
package net.zenvotro.wincrm.frame.newsmsg;

import android.os.Bundle;
import android.view.ViewGroup;

import java.util.List;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.newsmsg.model.NewsItem;

/**
 * 我的收藏
 */

public class FC_2D00_MyFavorites extends BaseNewsMsgActivity {
    /**
     * Favorites list: pages come from stored articles, and opening an article saves it again
     * through savesOpenedArticle.
     */
    private NewsListAdapter adapter;

    @Override
    protected void loadPage(int page, boolean force) {
        // The store is read synchronously, and force has no effect.
        List<NewsItem> newsPage = newsService.getStoredArticles(page, pageSize);
        showNewsPage(newsPage, page, adapter);
    }

    @Override
    protected boolean savesOpenedArticle() {
        return true;
    }

    @Override
    protected void onContentReady() {
        // super runs first so that the header views and the treecode are set before the first page
        // shows.
        super.onContentReady();
        loadPage(1, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first because it sets pageSize, newsService and imageLoader,
        // which loadPage and the scroll listener below rely on.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_cont_fc_4500_layout);
        newsListView = (XListView4Chat) findViewById(R.id.list);
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        headerContainer = (ViewGroup) layoutInflater.inflate(R.layout.wincrm_wgt_cmmn_cited_fv1000_layout, null);
        newsListView.addHeaderView(headerContainer);
        newsListView.setPullLoadEnable(true);
        newsListView.setPullRefreshEnable(false);
        newsListView.setXListViewListener(this.listViewListener);
        newsListView.setOnItemClickListener(this.onItemClickListener);
        newsListView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, true, true));
        adapter = new NewsListAdapter();
        newsListView.setAdapter(adapter);
    }
}
