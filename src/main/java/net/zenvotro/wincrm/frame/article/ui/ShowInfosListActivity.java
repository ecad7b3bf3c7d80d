/*
 * Shows a paged list of comments or votes for one target, chosen by the intent extras "id",
 * "targettype" and "votetype", and lets the user post a comment. loadData fills the shared
 * VotePageRequest with the current pageIndex and sends it. onProtocolResult parses each page and,
 * on the main handler, either replaces the list (refresh) or appends to it, then advances
 * pageIndex. A comment goes out through submitComment and VoteRequest; on success a locally built
 * item is put at the head of the list and an "action_article_comment" broadcast is sent.
 * CommentAdapter holds the same items list, so every change is followed by notifyDataSetChanged.
 */
package net.zenvotro.wincrm.frame.article.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.util.LinkedList;
import java.util.List;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.VoteRequest;
import net.zenvotro.component.protocol.business.VotePageRequest;
import net.zenvotro.component.protocol.datamodle.ItemList;
import net.zenvotro.component.protocol.datamodle.NewsItem;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.widget.xlistview.XListView4Chat;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.wincrm.frame.article.adapter.CommentAdapter;
import net.zenvotro.toast.ToastHelper;

/**
 * Serves as click listener for the report view, load listener for the list and protocol listener
 * for both requests it creates.
 */
public class ShowInfosListActivity extends BaseWinstatActivity implements
        View.OnClickListener, XListView4Chat.ListLoadListener, BaseRequest.ProtocolListener {
    private TitleBarView titleBarView;
    private XListView4Chat listView;
    private EditText commentEdit;
    private View bottomView, reportView;
    private CommentAdapter adapter;
    /**
     * The first three come from the launching intent and are passed unchanged into every request;
     * titleText is set in initViews and read later by initTitleBar.
     */
    private String targetId, targetType, voteType, titleText;
    /**
     * pageIndex is the next page to ask for, starting at 1, and rises by one after each successful
     * page result; pageSize is sent only on refresh.
     */
    private int totalCount = 0, pageIndex = 1, pageSize = 20;
    /**
     * Records which kind of load was sent last, so the result handler knows whether to replace or
     * append.
     */
    private boolean isRefresh = false;
    /**
     * Starts false, so pull-to-load-more stays off until a result reports more than 20 entries.
     */
    private boolean loadMoreEnabled = false;
    /**
     * A LinkedList so that prependItem can use addFirst; the adapter renders this same instance.
     */
    private LinkedList<NewsItem> items;
    private VoteRequest commentRequest;
    private VotePageRequest voteRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_acvt_mmbr_loreal_goddess_comment_or_vote_list_layout);

        // The launching intent must carry extras, since getExtras is dereferenced at once.
        Bundle bundle = this.getIntent().getExtras();
        targetId = bundle.getString("id");
        targetType = bundle.getString("targettype");
        voteType = bundle.getString("votetype");

        // initViews must run first: it finds the views and sets titleText, which initList (through
        // initTitleBar) and loadData rely on.
        initViews();

        initList();

        loadData(false);

        // stat
        if ("0".equalsIgnoreCase(targetType)) {
            // The page id is set only for targettype "0" or "1"; any other value leaves it unset.
            setPageId("FC_ARTICLE_COMMENT");
        } else if ("1".equalsIgnoreCase(targetType)) {
            setPageId("FC_UGC_COMMENT");
        }
    }

    private void initViews() {
        titleBarView = (TitleBarView) findViewById(R.id.title_bar);
        listView = (XListView4Chat) findViewById(R.id.lv);
        commentEdit = (EditText) findViewById(R.id.edt);
        bottomView = findViewById(R.id.bottom);
        reportView = findViewById(R.id.report);

        // Only votetype "0" shows the input bar and the comment title; any other value, null
        // included, gives the vote title with the bar hidden. The literal on the left keeps a null
        // voteType from throwing.
        if ("0".equalsIgnoreCase(voteType)) {
            bottomView.setVisibility(View.VISIBLE);
            titleText = getString(R.string.comment);
        } else {
            bottomView.setVisibility(View.GONE);
            titleText = getString(R.string.vote);
        }

    }

    private void initList() {
        initTitleBar();

        // Created before the adapter so the adapter and the result handler share one list.
        items = new LinkedList<NewsItem>();
        commentRequest = new VoteRequest(this);
        commentRequest.setListener(this);
        voteRequest = new VotePageRequest(this);
        voteRequest.setListener(this);

        listView.setPullLoadEnable(loadMoreEnabled);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        reportView.setOnClickListener(this);
        adapter = new CommentAdapter(this, items);
        listView.setAdapter(adapter);
    }

    /**
     * The initial load and load-more send a null page size and leave the size to the request; only
     * a refresh sends 20. For example, after the first page pageIndex is 2, so load-more asks for
     * page "2" with no size.
     */
    private void loadData(boolean isRefresh) {
        this.isRefresh = isRefresh;

        voteRequest.setPage(String.valueOf(pageIndex));
        if (this.isRefresh) {
            voteRequest.setPageSize(String.valueOf(pageSize));
        } else {
            voteRequest.setPageSize(null);
        }
        voteRequest.setTargetId(targetId);
        voteRequest.setTargetType(targetType);
        voteRequest.setVoteType(voteType);

        // The waiting dialog opened here is closed at the top of onProtocolResult.
        voteRequest.send(true);
        showWaitingDialog();
    }

    private void initTitleBar() {
        titleBarView.setTitle(titleText);

        titleBarView.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NaviEngine.doJumpBack(ShowInfosListActivity.this);
            }
        });
    }

    @Override
    public void onLoadMore() {
        // Asks for another page only while the server total is larger than what is held: with
        // totalCount 45 and 40 items it loads, with 45 items it just closes the footer.
        if (totalCount > items.size()) {
            loadData(false);
        } else {
            listView.stopLoadMore();
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to page 1 makes the handler clear the list and refill it; afterwards pageIndex
        // is 2.
        pageIndex = 1;
        loadData(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.report:
            // Blank or whitespace-only input is ignored; the trimmed text is what gets sent.
            if (!TextUtils.isEmpty(commentEdit.getText().toString().trim())) {
                submitComment(commentEdit.getText().toString().trim());
            }
            break;

        default:
            break;
        }
    }

    private void submitComment(String comment) {
        // Nothing is sent unless checkLoginOrJump returns true.
        if (LoginChecker.checkLoginOrJump(this)) {
            // On these two channels the user id comes from the cached account; on all others it is
            // the current user's customer id.
            if (ChannelChecks.isBaChannel() || ChannelChecks.isSecondBaChannel()) {
                commentRequest.setUserId(UserManager.getInstance(this)
                        .getCachedAccount().getUserId());
            } else {
                commentRequest.setUserId(UserManager.getInstance(this)
                        .getCurrentUser().getCustomerId());
            }
            commentRequest.setTargetId(targetId);
            commentRequest.setTargetType(targetType);
            commentRequest.setVoteType(voteType);
            commentRequest.setComment(comment);

            commentRequest.send(true);
            showWaitingDialog();
        }
    }

    @Override
    public void onProtocolResult(int protocolId, final ResponseParser parser,
            String errorInfo) {
        // Runs before the id is checked, so every response closes the dialog.
        dismissLoadingAsync();
        switch (protocolId) {
        case 191:
            // Id 191 responses are read as an ItemList page. The count must be a numeric string,
            // because parseInt runs here before anything is posted.
            if (parser.error == 0) {
                final ItemList bean = new ItemList(parser.content);
                totalCount = Integer.parseInt(bean.getCount());

                // All changes to items and the views are posted to the main handler.
                UtilsThread.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // A refresh empties the list, puts the page at the head in server order
                        // and moves pageIndex on to 2.
                        if (isRefresh) {
                            listView.stopRefresh();
                            items.clear();
                            prependItems(bean.getItems());
                            pageIndex++;
                        } else {
                            listView.stopLoadMore();
                            appendItems(bean.getItems());

                            // 成功之后
                            pageIndex++;
                        }
                        // The else branch only clears the flag and leaves the view's pull-load
                        // setting as it is. With a total of 45, the flag goes true, false, true on
                        // successive results while the view stays enabled.
                        if (totalCount > 20 && !loadMoreEnabled) {
                            loadMoreEnabled = true;
                            listView.setPullLoadEnable(loadMoreEnabled);
                        } else {
                            loadMoreEnabled = false;
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                UtilsThread.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the message for the error code, then stops both the refresh and
                        // load-more indicators, whichever one was active.
                        String msg = ErrorCodes.getErrorMessage(parser.error);
                        if (!TextUtils.isEmpty(msg)) {
                            ToastHelper.showMessage(
                                    ShowInfosListActivity.this,
                                    msg);
                        } else {
                            ToastHelper.showMessage(
                                    ShowInfosListActivity.this,
                                    ErrorCodes.getErrorMessage(parser.error));
                        }

                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }
                });
            }
            break;
        case 426:
            // Id 426 is handled as a comment result. On success the new row is built from the
            // current user's nickname, head picture, the current time and the edit text. That text
            // is read before setText("") clears it, so this order must be kept.
            if (parser.error == 0) {
                UtilsThread.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        ToastHelper.showMessage(
                                ShowInfosListActivity.this,
                                R.string.mmbr_loreal_ba_oper_alert_sucess);
                        CustomerInfo customer = UserManager.getInstance(
                                ShowInfosListActivity.this).getCurrentUser();
                        prependItem(new NewsItem(customer.getNickName(),
                                customer.getHeadPic(), TimeUtils
                                        .getCurrentTime(), commentEdit.getText()
                                        .toString().trim()));
                        adapter.notifyDataSetChanged();
                        commentEdit.setText("");
                    }
                });

                // 发送广播更新文章的变化
                Intent intent = new Intent();
                // Sent only on success, from the callback thread, without waiting for the posted
                // runnable; receivers must filter on this action string.
                intent.setAction("action_article_comment");
                sendBroadcast(intent);
            } else {
                UtilsThread.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showMessage(
                                ShowInfosListActivity.this,
                                ErrorCodes.getErrorMessage(parser.error));
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Walks backwards so the page keeps its order at the head: [A, B, C] becomes addFirst C, then
     * B, then A, giving A, B, C.
     */
    private void prependItems(List<NewsItem> items) {
        int size = items.size();
        for (int i = size - 1; i >= 0; i--) {
            prependItem(items.get(i));
        }
    }

    /**
     * contains relies on NewsItem equality, so an entry already shown is not added twice.
     */
    private void prependItem(NewsItem item) {
        if (!this.items.contains(item)) {
            this.items.addFirst(item);
        }
    }

    /**
     * Keeps server order and skips entries already held, so pages that overlap do not duplicate
     * rows.
     */
    private void appendItems(List<NewsItem> items) {
        int size = items.size();
        for (int i = 0; i < size; ++i) {
            if (!this.items.contains(items.get(i))) {
                this.items.addLast(items.get(i));
            }
        }
    }
}
