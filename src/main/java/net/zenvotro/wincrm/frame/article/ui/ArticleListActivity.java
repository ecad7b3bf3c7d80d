/*
 * Builds an article list screen whose body is one of four custom views, picked by the
 * "articlestyle" intent extra and given the title and type extras. The public loadArticles sends
 * the request for a page and shows a waiting dialog. As the request listener, this activity
 * dismisses the loading indicator and passes each result to the view through ResultCallback.
 * Activity results are forwarded to the view the same way.
 */
package net.zenvotro.wincrm.frame.article.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.protocol.business.ArticleListRequest;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.article.ArticleImageLoader;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.wincrm.frame.article.view.ArticleListView;
import net.zenvotro.wincrm.frame.article.view.DraggableArticleListView;
import net.zenvotro.wincrm.frame.article.view.ArticleDetailListView;
import net.zenvotro.wincrm.frame.article.view.MasterDetailView;
import net.zenvotro.wincrm.frame.article.view.ResultCallback;

/**
 * 资讯列表页面
 */
public class ArticleListActivity extends ResourceDownloaderBaseActivity implements BaseRequest.ProtocolListener {

    /** Article Request */
    private ArticleListRequest articleRequest;

    /** 内容容器 */
    private FrameLayout container;

    /** 根据资讯列表样型显示不同的资讯页面 */
    private View contentView;

    /** 列表样式 */
    private String articleStyle;

    /** 请求资讯列表的分类类型 */
    private String articleType;

    /** actionbar标题 */
    private String articleTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wincrm_acvt_goddess_circle_article_list_layout);
        articleRequest = new ArticleListRequest(this);
        articleRequest.setListener(this);
        Intent intent = getIntent();
        articleTitle = intent.getStringExtra("articletitle");
        articleType = intent.getStringExtra("articletype");
        articleStyle = intent.getStringExtra("articlestyle");
        container = (FrameLayout) findViewById(R.id.article_list_container);
        // Styles are matched as the strings "1" to "4". A missing or other value leaves
        // contentView null and the container empty.
        if ("1".equals(articleStyle)) {
            contentView = new ArticleDetailListView(this, articleTitle, articleType);
        } else if ("2".equals(articleStyle)) {
            contentView = new MasterDetailView(this, articleTitle, articleType);
        } else if ("3".equals(articleStyle)) {
            contentView = new DraggableArticleListView(this, articleTitle, articleType);
        } else if ("4".equals(articleStyle)) {
            contentView = new ArticleListView(this, articleTitle, articleType);
        }
        if (contentView != null) {
            container.addView(contentView);
        }
    }

    @Override
    protected void onDestroy() {
        // Bitmaps held by MasterDetailView are recycled, and the shared image cache is cleared
        // before the base teardown runs.
        if (contentView instanceof MasterDetailView) {
            ((MasterDetailView) contentView).recycleBitmaps();
        }
        ArticleImageLoader.clearCache();
        super.onDestroy();
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    public void onSuccess() {
    }

    /**
     * 加载不同的资讯列表
     * 
     * @param articleType
     * @param page
     */
    public void loadArticles(String articleType, int page) {
        // The user id is set only when logged in. Primary and secondary BA builds take it from the
        // cached account's id, and other builds take it from the current user's id.
        if (LoginChecker.isLoggedIn(this)) {
            String userId = null;
            if (ChannelChecks.isPrimaryBaBuild() || ChannelChecks.isSecondaryBaBuild()) {
                userId = UserManager.getInstance(this).getCachedAccount().getAccountId();
            } else {
                userId = UserManager.getInstance(this).getCurrentUser().getUserId();
            }
            articleRequest.setUserId(userId);
        }
        articleRequest.setArticleType(articleType);
        // The page number is sent as its decimal string, so page 1 becomes "1". showWaitingDialog
        // follows send, and onProtocolResult dismisses the indicator when the result arrives.
        articleRequest.setPage(String.valueOf(page));
        articleRequest.send(true);
        showWaitingDialog();
    }

    @Override
    public void onProtocolResult(int protocolId, ResponseParser parser, String errorMsg) {
        dismissLoading();
        ((ResultCallback) contentView).onRequestResult(protocolId, parser, errorMsg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is forwarded only when the view implements ResultCallback; other views do not
        // receive it.
        if (contentView instanceof ResultCallback) {
            ((ResultCallback) contentView).onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
