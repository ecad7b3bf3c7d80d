/*
 * Shows a paged list of user posts with their voters inside an ArticleListActivity, requesting
 * each page through the activity's loadArticles and receiving responses in onRequestResult as a
 * ResultCallback. Each response's posts are appended on the main thread, and the next page number
 * is derived from how many posts are held. onScroll asks for that page once the last row is
 * visible, and loadedPage keeps any page from being requested twice until a failure or a full
 * reload resets it. Item clicks open the details screen under request code 8212. onActivityResult
 * then either feeds vote and browse changes back into the held posts and their per-post
 * FriendsAdapter, or reloads from page one on code 21792.
 */
package net.zenvotro.wincrm.frame.article.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvotro.component.libadapter.winjsbridge.WinJSBridgeHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ArticleList;
import net.zenvotro.component.protocol.datamodle.Post;
import net.zenvotro.component.protocol.datamodle.Voter;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.RoundImageView;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ui.ArticleListActivity;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.adapter.FriendsAdapter;

public class ArticleDetailListView extends FrameLayout implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, ResultCallback {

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
     * 已被加载的页数
     */
    private int loadedPage = -1;

    /**
     * 列表，视图
     */
    private ListView listView;
    private TitleBarView titleBar;

    /**
     * 文章集合，视图Inflater
     */
    private List<Post> articles;
    private LayoutInflater inflater;

    /**
     * adapter
     */
    private ArticleListAdapter adapter;
    /**
     * One FriendsAdapter per post id, created in addArticles and reused by getView so a recycled
     * row shows that post's voters; updateArticleCounts pushes new voter lists into it.
     */
    private HashMap<String, FriendsAdapter> praiseViews;

    /**
     * The context must be an ArticleListActivity, since it is cast to one here and in every
     * request and navigation call.
     */
    public ArticleDetailListView(Context context, String title, String id) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.wincrm_acvt_mmbr_loreal_goddess_sunlie_list_detail_layout, this);
        // initViews must run first because initList attaches the adapter to the list view it looks
        // up, and title must be set before initTitleBar reads it; the first page is requested only
        // after the lists and adapter exist.
        initViews();
        this.title = title;
        this.articleListId = id;
        initList();
        initTitleBar();
        loadNextPage();
        ArticleListActivity activity = ((ArticleListActivity) context);
        activity.setPageId("FC_UGC_LIST");
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        titleBar = (TitleBarView) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.sunlie_lv);
    }

    /**
     * 初始化列表项
     */
    private void initList() {
        inflater = LayoutInflater.from(context);
        praiseViews = new HashMap<>();
        articles = new ArrayList<>();
        adapter = new ArticleListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
    }

    /**
     * 初始化标题
     */
    private void initTitleBar() {
        titleBar.setTitle(title);
        titleBar.setBackListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NaviEngine.doJumpBack((ArticleListActivity) context);
            }
        });
    }

    /**
     * 加载下一页数据
     */
    private void loadNextPage() {
        // Repeated onScroll callbacks end here without a request: page only advances after a
        // response has been added, so until then loadedPage equals page and nothing is sent.
        if (loadedPage != page) {
            ArticleListActivity activity = (ArticleListActivity) context;
            activity.loadArticles(articleListId, page);
            loadedPage = page;
        }
    }

    /**
     * 接收其它activity返回参数消息，并对数据做处理
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArticleListActivity activity =  (ArticleListActivity) context;
        // 8212 is the code onItemClick uses for the details screen; the extras name the post and
        // whether it was voted for or browsed.
        if (resultCode == activity.RESULT_OK && 8212 == requestCode) {
            String id = data.getStringExtra("id");
            boolean voteFlag = data.getBooleanExtra("voteflag", false);
            boolean browseFlag = data.getBooleanExtra("browseflag", false);
            updateArticleCounts(id, voteFlag, browseFlag);
        }else if(activity.RESULT_OK == resultCode && 21792 == requestCode){
            articles.clear();
            praiseViews.clear();
            adapter.notifyDataSetChanged();
            page = 1;
            loadedPage = -1;
            loadNextPage();
        }

    }

    /**
     * Checks every post whose id matches ignoring case, and the last match's index is the one
     * written back. A vote swaps the first voter entry for an unnamed Voter, copies the list,
     * appends the signed-in user when there is one, and hands the new list to that post's
     * FriendsAdapter. An empty vote count counts as 0, so "" becomes "1" and "4" becomes "5".
     */
    private void updateArticleCounts(String id, boolean voteFlag, boolean browseFlag) {
        if (voteFlag || browseFlag) {
            Post article = null;
            int count = articles.size();
            int position = 0;
            for (int i = 0; i < count; i++) {
                Post current = articles.get(i);
                if (current.getId().equalsIgnoreCase(id)) {
                    if (voteFlag) {
                        List<Voter> voters = new ArrayList<Voter>();
                        current.getVoters().set(0,new Voter(null,null,null,true)) ;
                        voters.addAll(current.getVoters());
                        if(LoginChecker.isLoggedIn(context)){
                            voters.add(new Voter(UserManager.getInstance(context).getCurrentUser().getName(), TimeUtils.getCurrentTime(), UserManager.getInstance(context).getCurrentUser().getAvatar(), true));
                        }
                        current.setVoters(voters);
                        praiseViews.get(current.getId()).replaceFriends(voters);
                        current.setVoteCount(String.valueOf((TextUtils.isEmpty(current.getVoteCount()) ? 0
                                : Integer.valueOf(current.getVoteCount())) + 1));
                    }
                    if (browseFlag) {
                        current.setBrowseCount(String.valueOf(Integer.valueOf(current.getBrowseCount()) + 1));
                    }
                    position = i;
                    article = current;
                }
            }
            if (article != null) {
                articles.set(position, article);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads more only when rows exist, the last row is on screen and the server total exceeds
        // the rows held: with 20 rows and a total of 45, first visible 14 plus 6 visible equals 20
        // and triggers loadNextPage.
        if (totalItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount && totalCount > totalItemCount) {
            loadNextPage();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Class clazz = WinJSBridgeHelper.getWebJsBridgeArticleDetailsActivity();
        // Nothing happens when the helper returns no details activity class; otherwise the
        // position indexes articles directly and the result returns to onActivityResult under
        // 8212.
        if(clazz!=null) {
            final Intent intent = new Intent(context, clazz);
            intent.putExtra("targettype", "1");
            intent.putExtra("ugcgoods", articles.get(position));
            NaviEngine.doJumpForwardWithResult((ArticleListActivity) context, intent, 8212);
        }
    }

    @Override
    public void onRequestResult(int i, ResponseParser responseParser, String s) {
        // totalCount is set on the calling thread, while adding rows and notifying the adapter are
        // posted to the main handler because they touch the list view.
        if (responseParser.error == 0) {
            final ArticleList articleList = new ArticleList(responseParser.content);
            totalCount = Integer.valueOf(articleList.getCount());
            UtilsThread.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // An empty batch leaves page unchanged, so loadedPage still equals it and
                    // further scrolling sends no new request.
                    if (articleList.getArticles() != null && articleList.getArticles().size() > 0) {
                        addArticles(articleList.getArticles());
                        adapter.notifyDataSetChanged();
                        if (totalCount > articles.size()) {
                            // Assumes 20 posts per page: holding 20 gives page 2, holding 45 gives
                            // page 3.
                            page = articles.size()/20 +1;
                        }
                    }
                }
            });
        } else {
            UtilsThread.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Resetting loadedPage lets the next qualifying onScroll request the same page
                    // again after a failed response.
                    loadedPage = -1;
                    ToastHelper.showMessage(context, R.string.mmbr_loreal_ba_oper_alert_fail);
                }
            });
        }
    }

    /**
     * Skips posts already held, as judged by Post.equals, so an overlapping page adds no duplicate
     * rows. Each new post gets its own FriendsAdapter keyed by id, whose successful vote is
     * counted as both a vote and a browse.
     */
    public void addArticles(List<Post> datas) {
        int count = datas.size();
        for (int i = 0; i < count; i++) {
            if (!articles.contains(datas.get(i))) {
                final Post article = datas.get(i);
                final FriendsAdapter friendsAdapter = new FriendsAdapter(context, article.getVoters(),article.getId(),"1");
                friendsAdapter.setListener(new FriendsAdapter.VoteCallback() {
                    @Override
                    public void onVoteResult(String id, boolean success) {
                        if (success) {
                            updateArticleCounts(id, true, true);
                        }
                    }
                });
                praiseViews.put(article.getId(),friendsAdapter);
                articles.add(datas.get(i));
            }
        }
    }

    class ArticleListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return articles.size();
        }

        @Override
        public Object getItem(int position) {
            return getArticle(position);
        }

        public Post getArticle(int position) {
            return articles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates the item layout once and caches its child views in a ViewHolder
            // tag; recycled rows read them back.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.wincrm_item_mmbr_goddess_sunlie_layout, null);
                holder.headImage = (RoundImageView) convertView.findViewById(R.id.sunlie_mmbr_head);
                holder.nameText = (TextView) convertView.findViewById(R.id.sunlie_mmbr_name);
                holder.timeText = (TextView) convertView.findViewById(R.id.sunlie_mmbr_time);
                holder.descText = (TextView) convertView.findViewById(R.id.sunlie_mmbr_desc);
                holder.imageView = (ScaleImageView) convertView.findViewById(R.id.sunlie_mmbr_img);
                holder.praiseView = (PraiseHorizontalView) convertView.findViewById(R.id.PraiseBrowseView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Post article = articles.get(position);
            if (article != null) {
                ArticleImageLoader.displayImage(article.getHeader(), holder.headImage);
                holder.nameText.setText(!TextUtils.isEmpty(article.getUsername()) ? article.getUsername() : "---");
                holder.timeText.setText(article.getTime());
                // Summaries longer than 30 characters are cut to the first 30 plus "...", so a
                // 45-character summary shows 30; an empty one clears text left from a recycled
                // row.
                if (!TextUtils.isEmpty(article.getSummary())) {
                    if (article.getSummary().length() > 30) {
                        holder.descText.setText(article.getSummary().substring(0, 30) + "...");
                    } else {
                        holder.descText.setText(article.getSummary());
                    }
                } else {
                    holder.descText.setText("");
                }
                ArticleImageLoader.displayGridImage(article.getSmallIcon(), holder.imageView);
                holder.praiseView.setTitleText(String.format(context.getString(R.string.loreal_goddess_people_praise_ad_browse), article.getVoteCount(), article.getBrowseCount()));
                // Set on every bind so a recycled row stops showing the previous post's voters.
                holder.praiseView.setHlayAdapter(praiseViews.get(article.getId()));
            }
            return convertView;
        }

        class ViewHolder {
            RoundImageView headImage;
            TextView nameText;
            TextView timeText;
            TextView descText;
            ScaleImageView imageView;
            PraiseHorizontalView praiseView;
        }
    }
}
