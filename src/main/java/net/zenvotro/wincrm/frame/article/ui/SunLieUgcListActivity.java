/*
 * Shows a paged list of posts (article type "0"); each row has its own FriendsAdapter of voters,
 * stored by post id. loadPage sends an ArticleListRequest and uses loadingPage so the same page is
 * not asked for twice. onProtocolResult appends new posts on the main handler and works out
 * pageIndex from how many rows are held. Scrolling to the last row asks for the next page while
 * the server count is larger. A row tap opens the screen class from WinCordovaHelper with request
 * code 8212, and the returned flags update counts in place; result code 21792 clears everything
 * and reloads from page 1.
 */
package net.zenvotro.wincrm.frame.article.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.ArticleListRequest;
import net.zenvotro.component.protocol.datamodle.ArticleList;
import net.zenvotro.component.protocol.datamodle.Post;
import net.zenvotro.component.protocol.datamodle.Voter;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.RoundImageView;
import net.zenvotro.component.widget.ScaleImageView;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.wincrm.frame.article.adapter.FriendsAdapter;
import net.zenvotro.wincrm.frame.article.view.PraiseHorizontalView;
import net.zenvotro.toast.ToastHelper;

public class SunLieUgcListActivity extends BaseWinstatActivity implements
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, BaseRequest.ProtocolListener {

    private TitleBarView titleBarView;
    private ListView listView;
    private LayoutInflater inflater;
    private ItemAdapter adapter;
    private List<Post> items;
    /**
     * One FriendsAdapter per post id. appendItems creates each one, getView and updateItemFlags
     * read them, and a reload clears the map together with items.
     */
    private HashMap<String, FriendsAdapter> itemAdapters;
    /**
     * pageIndex is the next page to request; loadingPage is the last page sent, or -1 when a new
     * request is allowed.
     */
    private int totalCount = 0, pageIndex = 1, loadingPage = -1;
    private ArticleListRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_mmbr_loreal_goddess_sunlie_list_detail_layout);

        initViews();

        initList();

        initTitleBar();

        loadPage(pageIndex);

        // stat
        setPageId("FC_UGC_LIST");
    }

    private void initViews() {
        titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        listView = (ListView) findViewById(R.id.sunlie_lv);
    }

    private void initList() {
        inflater = LayoutInflater.from(this);
        itemAdapters = new HashMap<String, FriendsAdapter>();
        items = new ArrayList<Post>();
        adapter = new ItemAdapter();
        request = new ArticleListRequest(this);
        request.setListener(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
    }

    /**
     * The guard compares loadingPage with the field pageIndex, not the parameter; callers always
     * pass the field. Example: with pageIndex 2 and loadingPage 1, page 2 is sent and loadingPage
     * becomes 2. Further scroll calls are skipped until a result raises pageIndex.
     */
    private synchronized void loadPage(int pageIndex) {
        if (loadingPage != this.pageIndex) {

            // login
            if (LoginChecker.isLoggedIn(this)) {
                boolean memberChannel = ChannelChecks.isMemberChannel();
                if (memberChannel) {
                    request.setUserId(UserManager.getInstance(this)
                            .getCurrentUser().getCustomerId());
                } else {
                    request.setUserId(UserManager.getInstance(this)
                            .getCachedAccount().getUserId());
                }
            }

            request.setArticleType("0");
            request.setPage(String.valueOf(pageIndex));
            request.send(true);
            showWaitingDialog();
            // Reset to -1 by an error result or a reload, so that page can be sent again.
            loadingPage = this.pageIndex;
        }
    }

    private void initTitleBar() {
        titleBarView.setTitle(getString(R.string.loreal_goddess_sunlie_list_title));

        titleBarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(SunLieUgcListActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 8212 is the request code used by onItemClick; the returned "id", "voteflag" and
        // "browseflag" extras drive updateItemFlags.
        if (resultCode == RESULT_OK && requestCode == 8212) {
            updateItemFlags(data.getStringExtra("id"),
                    data.getBooleanExtra("voteflag", false),
                    data.getBooleanExtra("browseflag", false));
        }else if(resultCode == RESULT_OK && requestCode == 21792){
            // 数据刷新
            items.clear();
            // The adapters map is cleared with the list, the view is emptied, and loadingPage is
            // reset to -1 so the guard lets page 1 through.
            itemAdapters.clear();
            adapter.notifyDataSetChanged();
            pageIndex = 1;
            loadingPage = -1;
            loadPage(pageIndex);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing unless a flag is set, and matches post ids ignoring case. A vote replaces the
     * first voter with a placeholder Voter, copies the list, adds the current user when logged in,
     * pushes the list to the post's FriendsAdapter and adds one to the count ("12" becomes "13").
     * This needs at least one voter and an adapter in the map for that id.
     */
    private void updateItemFlags(String id, boolean voteFlag, boolean browseFlag) {
        if (voteFlag || browseFlag) {
            Post item = null;
            int index = 0;
            int size = items.size();
            for (int i = 0; i < size; i++) {
                Post post = items.get(i);
                if (post.getId().equalsIgnoreCase(id)) {
                    if (voteFlag) {
                        List<Voter> voters = new ArrayList<Voter>();
                        post.getVoters().set(0, new Voter(null, null, null, true));
                        voters.addAll(post.getVoters());
                        if (LoginChecker.isLoggedIn(this)) {
                            voters.add(new Voter(UserManager.getInstance(this)
                                    .getCurrentUser().getNickName(), TimeUtils.getCurrentTime(),
                                    UserManager.getInstance(this)
                                            .getCurrentUser().getHeadPic(), true));
                        }

                        post.setVoters(voters);
                        itemAdapters.get(post.getId()).replaceFriends(voters);
                        post.setVoteCount(String.valueOf(Integer.valueOf(post
                                .getVoteCount()) + 1));
                    }
                    // The browse count is also a numeric string, so "7" becomes "8".
                    if (browseFlag) {
                        post.setBrowseCount(String.valueOf(Integer.valueOf(post
                                .getBrowseCount()) + 1));
                    }
                    item = post;
                    index = i;
                }
            }
            if (item != null) {
                // Sets back the same object; the main purpose is the notify that redraws the row.
                items.set(index, item);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the image cache that the rows use through ArticleImageLoader.
        ArticleImageLoader.clearCache();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible and the server holds more: with 20 rows, total 35,
        // first 12 and 8 visible, 12 + 8 = 20 triggers loadPage.
        if (totalItemCount != 0
                && (firstVisibleItem + visibleItemCount == totalItemCount)
                && (totalCount > totalItemCount)) {
            loadPage(pageIndex);
            showWaitingDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Class<?> cls = WinCordovaHelper.getWebActionArticleDetailsActivity();
        // If no screen class is available, the tap is ignored.
        if (cls == null) {
            return;
        }
        Intent intent = new Intent(this, cls);
        intent.putExtra("targettype", "1");
        // The Post itself is passed as an extra, so it is Parcelable or Serializable.
        intent.putExtra("ugcgoods", items.get(position));
        NaviEngine.doJumpForwardWithResult(this, intent, 8212);
    }

    @Override
    public void onProtocolResult(int protocolId, ResponseParser parser,
            String errorInfo) {
        // Every response is handled the same way, whatever its protocolId.
        dismissLoadingAsync();
        if (parser.error == 0) {
            final ArticleList articleList = new ArticleList(parser.content);
            // The count must be numeric; it is parsed on the callback thread before anything is
            // posted.
            totalCount = Integer.valueOf(articleList.getCount());
            UtilsThread.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // An empty page changes nothing, pageIndex and loadingPage included.
                    if (articleList.getArticles() != null
                            && articleList.getArticles().size() > 0) {
                        appendItems(articleList.getArticles());
                        adapter.notifyDataSetChanged();
                        // 分页
                        if (totalCount > items.size()) {
                            // Assumes 20 posts per page: 40 rows give page 3, and 45 rows also
                            // give page 3. It is updated only while more remain.
                            pageIndex = items.size() / 20 + 1;
                        }
                    }
                }
            });
        } else {
            UtilsThread.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Clearing loadingPage lets the next scroll to the end ask for the same page
                    // again.
                    loadingPage = -1;
                    ToastHelper.showMessage(SunLieUgcListActivity.this,
                            R.string.mmbr_loreal_ba_oper_alert_fail);
                }
            });
        }
    }

    /**
     * Skips posts already held. Each new post gets a FriendsAdapter built from its voters and id,
     * and a successful vote on it raises both the vote and browse flags through updateItemFlags.
     */
    private void appendItems(List<Post> items) {
        int size = items.size();
        Post item = null;
        for (int i = 0; i < size; ++i) {
            item = items.get(i);
            if (!this.items.contains(item)) {
                FriendsAdapter adapter = new FriendsAdapter(this,
                        item.getVoters(), item.getId(), "1");
                adapter.setListener(new FriendsAdapter.VoteCallback() {
                    @Override
                    public void onVoteResult(String targetId, boolean success) {
                        if (success) {
                            updateItemFlags(targetId, true, true);
                        }
                    }
                });
                itemAdapters.put(item.getId(), adapter);
                this.items.add(items.get(i));
            }
        }
    }

    /**
     * Reads the outer items list and itemAdapters map directly; the list index serves as position
     * and id.
     */
    class ItemAdapter extends BaseAdapter {

        public Post getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // The first inflate stores a ViewHolder in the tag; recycled views reuse it instead of
            // looking up the children again.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.wincrm_item_mmbr_goddess_sunlie_layout, null);
                vh.headImage = (RoundImageView) convertView
                        .findViewById(R.id.sunlie_mmbr_head);
                vh.nameView = (TextView) convertView
                        .findViewById(R.id.sunlie_mmbr_name);
                vh.timeView = (TextView) convertView
                        .findViewById(R.id.sunlie_mmbr_time);
                vh.descView = (TextView) convertView
                        .findViewById(R.id.sunlie_mmbr_desc);
                vh.imageView = (ScaleImageView) convertView
                        .findViewById(R.id.sunlie_mmbr_img);
                vh.praiseView = (PraiseHorizontalView) convertView
                        .findViewById(R.id.PraiseBrowseView);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            Post item = items.get(position);
            // For a null entry the recycled view keeps what it showed before.
            if (item != null) {
                // 头像
                ArticleImageLoader.displayImage(item.getHeader(), vh.headImage);
                // 用户名
                vh.nameView
                        .setText(!TextUtils.isEmpty(item.getUsername()) ? item
                                .getUsername() : "---");
                // 发布时间
                vh.timeView.setText(item.getTime());
                // 描述
                if (!TextUtils.isEmpty(item.getSummary())) {
                    // Summaries longer than 30 characters are cut: a 45-character text shows its
                    // first 30 followed by "...".
                    if (item.getSummary().length() > 30) {
                        vh.descView.setText(item.getSummary()
                                .substring(0, 30) + "...");
                    } else {
                        vh.descView.setText(item.getSummary());
                    }
                } else {
                    vh.descView.setText("");
                }

                ArticleImageLoader.displayGridImage(item.getSmallIcon(),
                        vh.imageView);

                // The format string takes the vote count first, then the browse count.
                vh.praiseView.setTitleText(String.format(getString(R.string.loreal_goddess_people_praise_ad_browse), item.getVoteCount(), item.getBrowseCount()));
                // Gives the row's horizontal voter strip the adapter stored for this post id.
                vh.praiseView.setHlayAdapter(itemAdapters.get(item.getId()));
            }

            return convertView;
        }

        class ViewHolder {
            RoundImageView headImage;
            TextView nameView;
            TextView timeView;
            TextView descView;
            ScaleImageView imageView;
            PraiseHorizontalView praiseView;
        }
    }

}
