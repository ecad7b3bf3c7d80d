/*
 * Builds in code a vertical layout of a title bar over a DragListView and fills it with pages of
 * articles requested through the hosting ArticleListActivity. Pull-to-refresh resets to page 1 and
 * marks the request as a refresh, while load-more asks for the next page as long as the server
 * total exceeds what is held. Each response reaches onRequestResult, is parsed on the main thread
 * and handed to onArticlesLoaded, where the loading flag set at request time decides whether held
 * articles are replaced or appended to. Clicking a row opens the details screen under request code
 * 136215, and a returned vote raises that article's shown vote count.
 */
package net.zenvotro.wincrm.frame.article.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winjsbridge.WinJSBridgeHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.ArticleList2;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;
import net.zenvotro.wincrm.frame.article.ui.ArticleListActivity;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;

public class DraggableArticleListView extends LinearLayout implements AdapterView.OnItemClickListener, DragListView.DragListener, ResultCallback {

    /**
     * 当前上下文
     */
    private Context context;

    /**
     * 标题
     */
    private String title;

    /**
     * 文章列表容器标识
     */
    private String articleListId;

    /**
     * 文章列表总数（从后台获得）
     */
    private int totalCount = 0;

    /**
     * 要请求的页数
     */
    private int page = 1;

    /**
     * 视图，列表，容器layout
     */
    private TitleBarView titleBar;
    private DragListView dragListView;
    /**
     * Always this view itself; initViews adds the title bar and list to it in that order.
     */
    private LinearLayout container;

    /**
     * 文章集合，视图Inflater
     */
    private ArrayList<ArticleDetail> articles;
    private LayoutInflater inflater;

    /**
     * adapter
     */
    private ArticleVoteAdapter adapter;

    /**
     * 是否为刷新
     */
    private boolean loading = false;

    // 屏幕宽度
    private int itemWidth;

    /**
     * initViews must run before the first request because it creates the articles list and adapter
     * that the response fills.
     */
    public DraggableArticleListView(Context context, String title, String id) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
        container = this;
        container.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        this.title = title;
        this.articleListId = id;
        initViews();
        requestArticles(false);
        ArticleListActivity activity = ((ArticleListActivity) context);
        activity.setPageId("FC_Article_1002");
    }

    /**
     * Appends only articles not already held, as judged by ArticleDetail.equals, so overlapping
     * pages add no duplicate rows.
     */
    private void addArticles(List<ArticleDetail> datas) {
        int count = datas.size();
        for (int i = 0; i < count; i++) {
            if (!articles.contains(datas.get(i))) {
                articles.add(datas.get(i));
            }
        }
    }

    /**
     * The flag is stored because onArticlesLoaded reads it when the response arrives to decide
     * whether to clear the list first.
     */
    private void requestArticles(boolean loading) {
        this.loading = loading;
        ArticleListActivity activity = ((ArticleListActivity) context);
        activity.loadArticles(articleListId, page);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // Read once here; getView gives rows an image a third of this width when
        // ChannelChecks.isFenviTra() is false, so a 1080-pixel screen gives 360.
        itemWidth = ScreenUtils.getScreenWidth(WinCRMApp.getAppContext());
        // 创建TitleBarView、
        titleBar = new TitleBarView(context);
        titleBar.setTitle(title);
        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NaviEngine.doJumpBack((ArticleListActivity) context);
            }
        });
        container.addView(titleBar);
        // 创建DragListView
        dragListView = new DragListView(context);
        dragListView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dragListView.setSelector(R.color.transparent);
        dragListView.setVerticalScrollBarEnabled(false);
        dragListView.setDivider(new ColorDrawable(Color.parseColor("#EDEDED")));
        dragListView.setVerticalScrollBarEnabled(false);
        dragListView.setDividerHeight(3);
        dragListView.setDListViewListener(this);
        container.addView(dragListView);
        // 初始化参数
        articles = new ArrayList<>();
        adapter = new ArticleVoteAdapter();
        dragListView.setAdapter(adapter);
        dragListView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the code onItemClick sends is handled. The first article whose id matches ignoring
        // case gets one more vote, with an empty count taken as 0 so "" becomes "1", and the
        // adapter is notified whether or not a match was found.
        if (136215 == requestCode && Activity.RESULT_OK == resultCode) {
            String id = data.getStringExtra("id");
            boolean voteFlag = data.getBooleanExtra("voteflag", false);
            if (voteFlag) {
                if (id != null) {
                    int count = articles.size();
                    for (int i = 0; i < count; i++) {
                        ArticleDetail article = articles.get(i);
                        if (id.equalsIgnoreCase(article.getId())) {
                            String voteCount = article.getVoteCount();
                            article.setVoteCount(String.valueOf((TextUtils.isEmpty(voteCount) ? 0 : Integer.parseInt(voteCount)) + 1));
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // Passes true so the arriving page replaces the held articles instead of being appended.
        page = 1;
        requestArticles(true);
    }

    @Override
    public void onLoadMore() {
        // Nothing is requested once every article the server reported is held, e.g. 45 held of 45.
        if (totalCount > articles.size()) {
            requestArticles(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Class clazz = WinJSBridgeHelper.getWebJsBridgeArticleDetailsActivity();
        if(clazz!=null){
            final Intent intent = new Intent(context, clazz);
            intent.putExtra("targettype", "0");
            // Positions are offset by one from articles: list position 1 opens articles index 0.
            intent.putExtra("article", articles.get(position - 1));
            NaviEngine.doJumpForwardWithResult((Activity) context, intent, 136215);
        }
    }

    @Override
    public void onRequestResult(int i, ResponseParser responseParser, String s) {
        // Responses with a non-zero error get no handling here; an empty or missing article list
        // is reported through onArticlesLoaded as an error.
        if (responseParser.error == 0) {
            UtilsThread.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    ArticleList2 articleList = new ArticleList2(responseParser.content);
                    if (articleList.getArticles() != null && articleList.getArticles().size() > 0) {
                        onArticlesLoaded(false, articleList);
                    } else {
                        onArticlesLoaded(true, null);
                    }
                }
            });
        }
    }

    public void onArticlesLoaded(boolean error, ArticleList2 articleList) {
        // On error only the toast is shown; held articles, page and totalCount stay as they were.
        if (error) {
            ToastHelper.showMessage(context, R.string.mmbr_loreal_ba_oper_alert_fail);
        } else {
            // 更新总数
            totalCount = Integer.valueOf(articleList.getCount());
            // 刷新数据
            if (loading) {
                // Old rows are dropped only once new ones have arrived, so a refresh that returns
                // nothing keeps the list on screen.
                articles.clear();
            }
            addArticles(articleList.getArticles());
            // page is derived from the articles held after this batch is added, assuming 20
            // per page. With 20 held it becomes 2.
            if (totalCount > articles.size()) {
                page = articles.size()/20 +1;
            }
            adapter.notifyDataSetChanged();
        }
    }

    class ArticleVoteAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return getArticle(position);
        }

        public ArticleDetail getArticle(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.wincrm_item_mmbr_gsk_health_gas_station_layout, null);
                holder.imageView = (ImageView) convertView.findViewById(R.id.hgs_img);
                // The image width is fixed only when a row is first inflated, so recycled rows
                // keep it.
                if (!ChannelChecks.isFenviTra()) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth / 3, LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;
                    holder.imageView.setLayoutParams(params);
                    holder.imageView.invalidate();
                }
                holder.titleText = (TextView) convertView.findViewById(R.id.hgs_title);
                holder.descText = (TextView) convertView.findViewById(R.id.hgs_desc);
                holder.voteCountText = (TextView) convertView.findViewById(R.id.hgs_vote_num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ArticleDetail article = articles.get(position);
            if (article != null) {
                holder.titleText.setText(!TextUtils.isEmpty(article.getTitle()) ? article.getTitle() : "---");
                // Content is preferred for the description, falling back to the summary when
                // content is empty; an empty vote count shows as "0".
                holder.descText.setText(!TextUtils.isEmpty(article.getContent()) ? article.getContent() : article.getSummary());
                holder.voteCountText.setText(!TextUtils.isEmpty(article.getVoteCount()) ? article.getVoteCount() : "0");
                ArticleImageLoader.displayGridImage(article.getSmallIcon(), holder.imageView);
            }
            return convertView;
        }

        class ViewHolder {
            TextView titleText;
            TextView descText;
            ImageView imageView;
            TextView voteCountText;
        }
    }

}
