/*
 * Lists previously opened articles page by page on the shared news-list screen, reading each page
 * from NewsCache.queryStoredArticles. Opening an article from here does not store it again.
 * Pull-to-refresh is off, so page 1 loads once from onContentReady and later pages arrive through
 * load-more.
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
 * 我的浏览记录
 */

public class FC_2E00_MyBrowseHistory extends BaseNewsMsgActivity {

    private NewsListAdapter adapter;

    @Override
    protected void loadPage(int page, boolean force) {
        // Read synchronously; force has no effect.
        List<NewsItem> newsPage = newsService.queryStoredArticles(page, pageSize);
        this.showNewsPage(newsPage, page, adapter);
    }

    @Override
    protected boolean savesOpenedArticle() {
        // Returning false keeps the click handler from saving articles opened from this list.
        return false;
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
        loadPage(1, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first so that imageLoader exists for the scroll listener and pageSize is set
        // for loadPage.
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
        adapter = new NewsListAdapter();
        newsListView.setAdapter(adapter);
        newsListView.setOnScrollListener(new com.nostra13.universalimageloader.core.listener.PauseOnScrollListener(imageLoader, true, true));
    }
}
