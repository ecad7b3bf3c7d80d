/*
 * Shows a scrolling list of articles fetched page by page, with a title bar and pull-to-refresh
 * and load-more through a DragListView. onCreate builds the layout, then requestArticles asks the
 * base class for the current page. onArticlesLoaded merges the result into the held articles list,
 * picks the next page number and starts thumbnail downloads. Downloaded bitmaps reach rows through
 * imageListener, which finds the image view by the URL key that getItemView stored as its tag.
 * Tapping a row opens a detail screen for a result, and a returned vote flag adds one to that
 * article's vote count in place.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.frame.membermgr.article.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.drarevio.gskedp.net.zenvotro.wincrm.R;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.ArticleList2;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.CollectionUtils;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.ui.ArticlesListBaseActivity;
import net.zenvotro.wincrm.frame.article.view.DragListView;

public class FC_HealthGasStationActivity extends ArticlesListBaseActivity implements AdapterView.OnItemClickListener,
        DragListView.DragListener {

    private ArticleAdapter articleAdapter;
    private TitleBarView titleBar;
    private LinearLayout rootLayout;
    private DragListView listView;
    private int screenWidth;
    private LayoutInflater inflater2;
    private ArrayList<ArticleDetail> articles;
    /**
     * Set by requestArticles before each request and read by onArticlesLoaded: true means the held
     * list is cleared and replaced by the new batch, false means the batch is appended.
     */
    private boolean isRefresh = false;
    /**
     * Total reported by the server in the last successful response; while it exceeds the number
     * held, more pages can be loaded.
     */
    private int totalCount = 0;
    /**
     * Page number sent with the next request; it starts at 1, is reset to 1 by onRefresh and is
     * advanced by onArticlesLoaded.
     */
    private int pageNum = 1;
    private ImageLoader imageManager;

    /**
     * Callbacks from imageManager: any state change hides the loading indicator, and each finished
     * download is put into its row if a row still shows that image.
     */
    ImageLoader.LoadListener imageListener = new ImageLoader.LoadListener() {

        @Override
        public void onStateChanged(int state) {

            FC_HealthGasStationActivity.this.dismissLoading();
        }

        @Override
        public void onImageLoaded(int loaderId, String url, Bitmap bitmap) {

            if (null != bitmap) {
                // getItemView tags each image view with ApkInfoUtils.toKey of its icon URL, so
                // this lookup finds only a row that still shows this article; a recycled row
                // carries a different tag, and the bitmap is not applied to it.
                ScaleImageView imageView = (ScaleImageView) listView.findViewWithTag(ApkInfoUtils.toKey(url));
                if (imageView != null) {
                    ArticleImageLoader.setScaledBitmap(bitmap, imageView);
                }
            }
        }
    };

    /**
     * Builds or reuses a row for the article at posi, keeping its child views in an ItemHolder
     * stored as the row's tag so that recycled rows skip the findViewById calls.
     */
    @Override
    public View getItemView(int posi, View convertView) {

        ItemHolder holder = null;
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = inflater2.inflate(R.layout.item_mmbr_gsk_health_gas_station_layout, null);
            holder.imageView = (ScaleImageView) convertView.findViewById(R.id.hgs_img);
            // The thumbnail is a third of the screen wide, e.g. 360 px on a 1080 px screen, which
            // matches the width requested in loadImages.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 3,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            holder.imageView.setLayoutParams(params);
            holder.imageView.invalidate();
            holder.titleView = (TextView) convertView.findViewById(R.id.hgs_title);
            holder.descView = (TextView) convertView.findViewById(R.id.hgs_desc);
            holder.voteView = (TextView) convertView.findViewById(R.id.hgs_vote_num);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        ArticleDetail article = articles.get(posi);
        if (article != null) {
            // Empty fields fall back: a missing title shows "---", missing content shows the
            // summary, and a missing vote count shows "0".
            holder.titleView.setText(!TextUtils.isEmpty(article.getTitle()) ? article.getTitle() : "---");
            holder.descView.setText(!TextUtils.isEmpty(article.getContent()) ? article.getContent() : article
                    .getSummary());
            holder.voteView.setText(!TextUtils.isEmpty(article.getVoteCount()) ? article.getVoteCount() : "0");

            // The tag is set before the bitmap lookup so that a download finishing later can find
            // this view through imageListener.
            holder.imageView.setTag(ApkInfoUtils.toKey(article.getSmallIcon()));
            final Bitmap bitmap = imageManager.getBitmap(article.getSmallIcon());
            // Until the icon is available, the row shows the loading placeholder.
            if (null == bitmap) {
                ArticleImageLoader.setScaledResource(R.drawable.wincrm_bg_cont_loadingpic, holder.imageView);
            } else {
                ArticleImageLoader.setScaledBitmap(bitmap, holder.imageView);
            }
        }
        return convertView;
    }

    class ItemHolder {

        ScaleImageView imageView;
        TextView titleView;
        TextView descView;
        TextView voteView;
    }

    @Override
    public void onListResult(boolean isSuccess) {

    }

    @Override
    public void onArticlesLoaded(boolean hasError, ArticleList2 arcs) {
        // A failed response only hides the loading indicator; the list, totalCount and pageNum
        // stay unchanged.
        dismissLoading();
        if (hasError) {
            return;
        }

        // The count must be a decimal integer string, otherwise Integer.valueOf throws.
        this.totalCount = Integer.valueOf(arcs.getCount());
        // A refresh drops the held articles so that the new first page replaces them.
        if (this.isRefresh) {
            this.articles.clear();
        }
        addArticles(arcs.getArticles());
        // Pages are assumed to hold 20 items. The next page number comes from the size after
        // this batch is added, e.g. 40 held gives page 3. Once everything is held, pageNum
        // stays as it is.
        if (this.totalCount > this.articles.size()) {
            this.pageNum = this.articles.size() / 20 + 1;
        }
        // Only the icons of this batch are requested, not those of articles already held.
        loadImages(arcs.getArticles());
        articleAdapter.notifyDataSetChanged();
    }

    /**
     * Appends each article not already held, using ArticleDetail.equals through contains, so a
     * batch that overlaps a previous page adds no duplicates.
     */
    private void addArticles(List<ArticleDetail> articles) {
        int size = articles.size();
        for (int i = 0; i < size; i++) {
            if (!this.articles.contains(articles.get(i))) {
                this.articles.add(articles.get(i));
            }
        }
    }

    /**
     * Requests the small icon of every article in one call, each with a width of a third of the
     * screen and a height of 0.
     */
    private void loadImages(List<ArticleDetail> articles) {
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<ImageSize> sizes = new ArrayList<ImageSize>();
        if (!CollectionUtils.isCollectionEmpty(articles)) {
            int size = articles.size();
            for (int i = 0; i < size; i++) {
                urls.add(articles.get(i).getSmallIcon());
                sizes.add(new ImageSize(this.screenWidth / 3, 0));
            }

            if (!urls.isEmpty()) {
                imageManager.loadImagesWithOptions(sizes, urls, null);
            }
        }
    }

    /**
     * Restarts from page 1, and the refresh flag makes onArticlesLoaded replace the list instead
     * of appending to it.
     */
    @Override
    public void onRefresh() {

        this.pageNum = 1;
        requestArticles(true);
    }

    /**
     * Called by DragListView at the end of the list; does nothing once all reported articles are
     * held.
     */
    @Override
    public void onLoadMore() {

        if (this.totalCount > this.articles.size()) {
            requestArticles(false);
        }
    }

    /**
     * Records whether this is a refresh before starting the load so that onArticlesLoaded can
     * tell, then shows the waiting dialog.
     */
    private void requestArticles(boolean refresh) {

        this.isRefresh = refresh;
        loadArticles(resourceDescriptor.getTreeCode(), String.valueOf(this.pageNum));
        showWaitingDialog();
    }

    private void initViews() {

        this.inflater2 = inflater;
        // screenWidth must be known before any row is built or any image is requested, since
        // getItemView and loadImages both use a third of it.
        screenWidth = ScreenUtils.getScreenWidth(WinCRMApp.getAppContext());
        titleBar = new TitleBarView(this);
        titleBar.setTitle(resourceDescriptor == null ? "---" : resourceDescriptor.getName());
        titleBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(FC_HealthGasStationActivity.this);
            }
        });
        rootLayout.addView(titleBar);

        listView = new DragListView(this);
        AbsListView.LayoutParams dparams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(dparams);
        listView.setSelector(R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
        listView.setDivider(new ColorDrawable(Color.parseColor("#EDEDED")));
        listView.setVerticalScrollBarEnabled(false);
        listView.setDividerHeight(3);
        // Routes the list's refresh and load-more gestures to onRefresh and onLoadMore.
        listView.setDListViewListener(this);
        rootLayout.addView(listView);

        // The list is created here, before the adapter and before onCreate's first request, since
        // getItemView and onArticlesLoaded both read it.
        articles = new ArrayList<ArticleDetail>();
        articleAdapter = new ArticleAdapter(0, articles);
        listView.setAdapter(articleAdapter);

        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onActivityResult(int rqId, int rsId, Intent data) {

        // 136215 is the request code passed to jumpToDetail in onItemClick; only an OK result with
        // voteflag true and a non-null id changes anything.
        if (136215 == rqId && Activity.RESULT_OK == rsId) {
            String articleId = data.getStringExtra("id");
            boolean voteFlag = data.getBooleanExtra("voteflag", false);
            if (voteFlag && articleId != null) {
                int size = articles.size();
                for (int i = 0; i < size; i++) {
                    ArticleDetail article = articles.get(i);
                    if (articleId.equalsIgnoreCase(article.getId())) {
                        // An empty vote count counts as 0, otherwise it must parse as an integer,
                        // e.g. "7" becomes "8". Only the first matching id is changed.
                        article.setVoteCount(String.valueOf((TextUtils.isEmpty(article.getVoteCount()) ? 0
                                : Integer.parseInt(article.getVoteCount())) + 1));
                        break;
                    }
                }
                articleAdapter.notifyDataSetChanged();
            }
        }

        super.onActivityResult(rqId, rsId, data);
    }

    /**
     * Order matters: rootLayout must exist before initViews adds the title bar and list to it, and
     * initViews must create the articles list before requestArticles loads page 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflater2 = LayoutInflater.from(this);

        rootLayout = new LinearLayout(this);
        AbsListView.LayoutParams dparams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(dparams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The listener is attached before any download can start.
        imageManager = new ImageLoader(this);
        imageManager.setListener(imageListener);
        super.setContentView(rootLayout);
        initViews();
        requestArticles(false);

        super.setPageId("FC_Article_1002");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are offset by one from articles, so position 1 opens articles.get(0).
        if (this.articles.size() > 0) {
            try {
                // The detail activity is looked up by name; if that class is not present, the
                // exception is logged and no screen opens.
                Class<?> detailClz = Class
                        .forName("net.zenvotro.wincrm.winjsbridge.WebJsBridgeArticleDetailsActivity");
                if (detailClz != null) {
                    jumpToDetail(articles.get(position - 1), detailClz, 136215);
                }
            } catch (ClassNotFoundException e) {
                Logger.timeTraceError(e);
            }
        }
    }
}
