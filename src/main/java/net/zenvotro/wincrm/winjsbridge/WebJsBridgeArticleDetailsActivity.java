/*
 * Shows an article or a user post in a bridged web view, with a title bar and a bottom toolbar.
 * onCreate binds the views, reads the target from a banner tree item or from intent extras, and
 * sends a detail request. The detail response loads the share link into the web view and fills in
 * the title and the collect state. The requests use this activity as their listener, and
 * onProtocolResult posts each response's work to the main handler. JavaScript calls reach handle
 * and go to the base class's cached bridge actions; leaving the screen returns the id, vote and
 * browse flags to the caller.
 */
package net.zenvotro.wincrm.winjsbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.ArticleDetailRequest;
import net.zenvotro.component.protocol.business.UserTargetRequest;
import net.zenvotro.component.protocol.business.UserTargetQueryRequest;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.Post;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.frame.article.LoginChecker;
import net.zenvotro.wincrm.frame.article.view.ToolbarView;
import net.zenvotro.wincrm.frame.newsmsg.NewsCache;
import net.zenvotro.wincrm.winjsbridge.library.BridgeWebView;
import net.zenvotro.wincrm.winjsbridge.library.DefaultHandler;
import net.zenvotro.wincrm.winjsbridge.library.JsHandler;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class WebJsBridgeArticleDetailsActivity extends WebBridgeBaseActivity implements BaseRequest.ProtocolListener, JsHandler {

    private static final String TAG = WebJsBridgeArticleDetailsActivity.class.getSimpleName();

    private Animation hideAnim;
    private Animation showAnim;
    // Share link currently loaded. A detail response reloads the page only when its link differs
    // from this one, ignoring case.
    private String lastUrl = null;
    private String articleId;
    // "0" selects the article path (article field, FC_ARTICLE_DETAIL) and "1" the user post path
    // (ugcGoods field, FC_UGC_DETAIL). Every check compares case-insensitively.
    private String articleType = "0";       //文章默认为0
    private boolean exitOnBack = false;
    private Context context;
    // Set by the browse response and returned to the caller as browseflag.
    private boolean browsed = false;
    // Guards the collect button. Once this is true, a tap only shows a toast and sends no request.
    private boolean collected = false;
    private PreferenceStore recordPrefs;

    private BridgeWebView webView;
    private ToolbarView toolbar;
    private TitleBarView articleTitleBar;

    // Raw Y of the previous touch event. It stays -1 until the first ACTION_DOWN.
    private float lastTouchY = -1;
    private ArticleDetail article;
    private Post ugcGoods;

    private ArticleDetailRequest detailRequest;
    private UserTargetQueryRequest voteRequest;
    private UserTargetRequest collectRequest;

    // Returns the article id, the toolbar's vote state and the browse flag with RESULT_OK, then
    // leaves through NaviEngine.doJumpBack.
    private void finishWithResult(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("id", articleId);
        intent.putExtra("voteflag", toolbar.isVoteSucceeded());
        intent.putExtra("browseflag", browsed);
        setResult(Activity.RESULT_OK, intent);
        NaviEngine.doJumpBack(activity);
    }

    private synchronized void loadPage(String url) {
         webView.loadUrl(url);
    }

    // Binds views and resolves articleId and articleType, then builds the requests and animations.
    // It runs before setupToolbarToggle and requestArticle, which both rely on these fields.
    private void initViews() {
        articleTitleBar = (TitleBarView) findViewById(R.id.title_bar);

        toolbar = (ToolbarView) findViewById(R.id.toolbar);
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        toolbar.registerCommentReceiver();

        webView = (BridgeWebView) findViewById(R.id.web_view);
        webView.setDefaultHandler(new DefaultHandler());

        // A bundle marks an entry from a banner. In that case the target comes from the tree
        // item's config rather than from the article extras.
        Bundle bundle = getIntent().getBundleExtra("bundledata");
        if (bundle != null) {
            try {
                String treeCode = bundle.getString("treecode");
                TreeItem bannerTreeItem = TreeItem.getOrLoad(treeCode);
                String bannerConfig = bannerTreeItem.getConfig().getMix();
                // The mix config quotes with '^', so it is turned into JSON first:
                // {^articleid^:^42^} becomes {"articleid":"42"}.
                JSONObject json = new JSONObject(bannerConfig.replace("^", "\""));
                // isNull is true both for a missing key and for a JSON null. Either case leaves
                // the field as it was, so articleType stays "0".
                if (!json.isNull("articleid"))
                    articleId = json.getString("articleid");
                if (!json.isNull("articletype"))
                    articleType = json.getString("articletype");
                setPageInfoWithExtra("FC_7600", treeCode, null, "女神圈banner2");
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            } catch (ContentDao.DaoException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        } else {
            // Without a bundle, a targettype extra overrides the default type. An empty or missing
            // value keeps "0".
            String type = getIntent().getStringExtra("targettype");
            if (!TextUtils.isEmpty(type)) {
                articleType = type;
            }
            if ("0".equalsIgnoreCase(articleType)) {
                // The extra for the chosen type is read and dereferenced directly. The caller must
                // pass article for type 0 or ugcgoods for type 1.
                article = (ArticleDetail) getIntent().getSerializableExtra("article");
                articleId = article.getId();

            } else if ("1".equalsIgnoreCase(articleType)) {
                ugcGoods = (Post) getIntent().getSerializableExtra("ugcgoods");
                articleId = ugcGoods.getId();
            }
        }
        // Runs after the target is resolved because the title comes from article or ugcGoods. In
        // the banner path both are null, so the title shows "---" until the detail response
        // arrives.
        setupTitleBar();
        // The vote query is sent only for a logged-in user. BA channels identify the user by the
        // cached account id, and all other channels by the current user id.
        if (LoginChecker.isLoggedIn(this)) {
            voteRequest = new UserTargetQueryRequest(this, articleType, articleId,
                    ChannelChecks.isBaChannel() || ChannelChecks.isSecondBaChannel() ?
                            UserManager.getInstance(this).getCachedAccount().getAccountId() :
                            UserManager.getInstance(this).getCurrentUser().getUserId());
            voteRequest.setListener(this);
            voteRequest.send(true);
        }
        // Built here but sent later: the collect request on a title bar tap, and the detail
        // request from requestArticle in onCreate.
        collectRequest = new UserTargetRequest(this);
        collectRequest.setListener(this);
        detailRequest = new ArticleDetailRequest(this);
        detailRequest.setListener(this);
        // Both animations load with context, which onCreate sets before this runs. Each listener
        // sets the toolbar's final visibility when its animation ends.
        hideAnim = AnimationUtils.loadAnimation(context, R.anim.component_push_bottom_out);
        showAnim = AnimationUtils.loadAnimation(context, R.anim.component_push_bottom_in);
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setVisibility(View.VISIBLE);
            }
        });
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolbar.setVisibility(View.GONE);
            }
        });
        if ("0".equalsIgnoreCase(articleType)) {
            setPageId("FC_ARTICLE_DETAIL");
        } else if ("1".equalsIgnoreCase(articleType)) {
            setPageId("FC_UGC_DETAIL");
        }
        // The page id comes from the type and the page value from the article id. A type other
        // than "0" or "1" leaves the page id unset here.
        setPageValue(articleId);

        // onProtocolResult writes the collect and browse flags to this store.
        recordPrefs = new PreferenceStore(this, "ArticleRecodes");
    }

    // Sets the title, back button and collect button. The heart icon starts hollow and turns
    // solid only after a detail or collect response.
    private void setupTitleBar() {
        // 设置标题栏的等
        if ("0".equalsIgnoreCase(articleType)) {
            articleTitleBar.setTitle(article == null ? "---" : article.getTitle());
        } else {
            articleTitleBar.setTitle(ugcGoods == null ? "---" : ugcGoods.getSummary());
        }

        articleTitleBar.setBackListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult(WebJsBridgeArticleDetailsActivity.this);
                    }
                }
        );

        // Retail saler channels get no collect button.
        if (ChannelChecks.isRetailSaler()) {
            articleTitleBar.setRightBtnVisiable(View.GONE);
        } else {
            articleTitleBar.setRightBtnVisiable(View.VISIBLE);
        }
        articleTitleBar.setRightBackground(R.drawable.component_icon_heart_hollow);
        articleTitleBar.setRightBtnListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The collection event is recorded after sendCollectRequest whether or not
                        // its login check let the request go out.
                        if (!collected) {
                            sendCollectRequest();
                            WinStatUtils.addEvent(context, "FC_COLLECTION_EVENT", articleId);
                        } else {
                            ToastHelper.showMessage(context, getString(R.string.already) + getString(R.string.collection));
                        }
                    }
                }
        );
    }

    // Shows or hides the toolbar from the vertical distance between consecutive touch events. A
    // downward step of more than 60 px shows it, and an upward step of more than 30 px hides it.
    // For example, ACTION_DOWN at y=500 and a move to 570 gives +70 and shows the toolbar; a later
    // move to 530 gives -40 and hides it. lastTouchY is updated on every move, so a slow drag made
    // of small steps triggers neither.
    private void setupToolbarToggle() {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastTouchY = motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float move = motionEvent.getRawY() - lastTouchY;
                        lastTouchY = motionEvent.getRawY();
                        if (move > 60) {
                            // isShown keeps the animation from restarting while the toolbar is
                            // already in the target state.
                            if (!toolbar.isShown()) {
                                toolbar.startAnimation(showAnim);
                            }
                        } else if (-move > 30) {
                            if (toolbar.isShown()) {
                                toolbar.startAnimation(hideAnim);
                            }
                        }
                        break;
                }
                // Returning false passes the event on to the WebView, so it still receives every
                // touch.
                return false;
            }
        });
    }

    // The collect request is sent only if LoginChecker.checkLoginOrJump returns true. The user id
    // follows the same channel rule as the vote query.
    private void sendCollectRequest() {
        if (LoginChecker.checkLoginOrJump(this)) {
            collectRequest.setUserId(
                    ChannelChecks.isBaChannel() || ChannelChecks.isSecondBaChannel() ?
                            UserManager.getInstance(this).getCachedAccount().getAccountId() :
                            UserManager.getInstance(this).getCurrentUser().getUserId());
            collectRequest.setTargetId(articleId);
            collectRequest.setTargetType(articleType);
            collectRequest.send(true);
        }
    }

    // The detail request is always sent. The user id is added only when the user is logged in, by
    // the same channel rule as the vote query. The article detail case in onProtocolResult handles
    // the response.
    private void requestArticle() {
        if (LoginChecker.isLoggedIn(this)) {
            detailRequest.setUserId(
                    ChannelChecks.isBaChannel() || ChannelChecks.isSecondBaChannel() ?
                            UserManager.getInstance(this).getCachedAccount().getAccountId() :
                            UserManager.getInstance(this).getCurrentUser().getUserId());
        }
        detailRequest.setArticleId(articleId);
        detailRequest.send(true);
    }

    @Override
    public void onSuccess() {

    }

    @Override
    protected void applyPage(PageLayout orignalPageLayout) {
        super.applyPage(orignalPageLayout);
        // titleBar belongs to the base class and is separate from articleTitleBar. Its back button
        // is made visible after the base class has applied the layout.
        this.titleBar.setBackBtnVisiable(View.VISIBLE);
    }

    @Override
    protected void onContentReady() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Bridge actions see the result first. Only a result that no action claims reaches the
        // default handling.
        if (super.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wincrm_jsbridge_webview_layout);
        // context must be set before initViews, which loads the animations with it.
        context = this;
        initViews();
        // initViews must run first, because the touch listener uses webView, toolbar and the
        // animations it creates.
        setupToolbarToggle();
        // Needs articleId and detailRequest, which initViews sets up.
        requestArticle();
    }

    @Override
    protected void onDestroy() {
        // The base class clears the bridge actions first. This method then unregisters the comment
        // receiver that initViews registered.
        super.onDestroy();
        toolbar.unregisterCommentReceiver();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        // With exitOnBack set, Back returns the result through finishWithResult, the same as the
        // title bar's back button.
        if (keyCode == KeyEvent.KEYCODE_BACK && exitOnBack) {
            finishWithResult(this);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onProtocolResult(int protocolId, final ResponseParser parser, final String pushData) {
        // Each case posts its work to the main handler, so view and field updates run on the main
        // thread.
        switch (protocolId) {
            // article detail
            case 188:
                UtilsThread.getMainHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The response is parsed according to the current type: type 0
                                // builds an ArticleDetail and type 1 a Post, both from the
                                // articles string. A non-zero parser.error leaves everything
                                // unchanged.
                                if ("0".equalsIgnoreCase(articleType)) {
                                    if (parser.error == 0) {
                                        try {
                                            JSONObject json = new JSONObject(parser.content);
                                            ArticleDetail detail = new ArticleDetail(json.getString("articles"));
                                            if (detail != null) {
                                                toolbar.bindArticle(detail);
                                                // Reloads only for a new link. The first response
                                                // (lastUrl null) always loads; a later response with
                                                // the same link, even in different case, does not.
                                                if ((lastUrl == null) || (!(detail.getShareLink()).equalsIgnoreCase(lastUrl))) {
                                                    lastUrl = detail.getShareLink();
                                                    loadPage(lastUrl);
                                                }
                                                articleTitleBar.setTitle(detail.getTitle());
                                                // The heart only turns solid here. A response with
                                                // isCollected false does not set collected back to
                                                // false.
                                                if (detail.isCollected()) {
                                                    articleTitleBar.setRightBackground(R.drawable.component_icon_heart_solid);
                                                    collected = true;
                                                }
                                                // Stores the result. onResume reads its title
                                                // from article.
                                                article = detail;
                                            }
                                        } catch (JSONException e) {
                                            Logger.timeTraceArgs(TAG, e.getMessage());
                                        }
                                    }
                                } else if ("1".equalsIgnoreCase(articleType)) {
                                    if (parser.error == 0) {
                                        try {
                                            JSONObject json = new JSONObject(parser.content);
                                            Post ugcPost = new Post(json.getString("articles"));
                                            if (ugcPost != null) {
                                                toolbar.bindNewsItem(ugcPost);
                                                if (lastUrl == null || !ugcPost.getShareLink().equalsIgnoreCase(lastUrl)) {
                                                    lastUrl = ugcPost.getShareLink();
                                                    loadPage(lastUrl);
                                                }
                                                articleTitleBar.setTitle(ugcPost.getSummary());
                                                ugcGoods = ugcPost;
                                                if (ugcPost.isCollected()) {
                                                    articleTitleBar.setRightBackground(R.drawable.component_icon_heart_solid);
                                                    collected = true;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            Logger.timeTraceArgs(TAG, e.getMessage());
                                        }
                                    }
                                }

                            }
                        }
                );
                break;

            // collect
            case 192:
                UtilsThread.getMainHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The heart turns solid before the error check, so it is solid
                                // after either outcome. An error response shows the
                                // already-collected toast.
                                articleTitleBar.setRightBackground(R.drawable.component_icon_heart_solid);
                                if (parser.error == 0) {
                                    collected = true;
                                    // The flag is stored under collectflag in the ArticleRecodes
                                    // store.
                                    recordPrefs.putBoolean("collectflag", true);
                                    // a collected article is kept in the device's favourites (My favorites)
                                    if ("0".equalsIgnoreCase(articleType)) {
                                        // Only type 0 is saved to NewsCache, stamped with the
                                        // current time as yyyy-MM-dd HH:mm:ss. It passes the
                                        // article field, which the detail response sets.
                                        NewsCache.getInstance(context).saveCollection(article,
                                                TimeUtils.formatNow("yyyy-MM-dd HH:mm:ss"));
                                    }
                                    ToastHelper.showMessage(context, getString(R.string.collection) + getString(R.string.success));
                                } else {
                                    ToastHelper.showMessage(context, getString(R.string.already) + getString(R.string.collection));
                                }
                            }
                        }
                );
                break;

            // browse
            case 195:
                UtilsThread.getMainHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The browse flag is stored in prefs only on success. The
                                // in-memory flag is returned to the caller by finishWithResult.
                                if (parser.error == 0) {
                                    browsed = true;
                                    // Stored under browseflag in the same store as the collect
                                    // flag.
                                    recordPrefs.putBoolean("browseflag", true);
                                } else {
                                    browsed = false;
                                }
                            }
                        }
                );
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the title from article or ugcGoods each time the screen returns, showing "---"
        // when neither is loaded.
        articleTitleBar.setTitleVisibility(View.VISIBLE);
        if ("0".equalsIgnoreCase(articleType)) {
            articleTitleBar.setTitle(article == null ? "---" : article.getTitle());
        } else {
            articleTitleBar.setTitle(ugcGoods == null ? "---" : ugcGoods.getSummary());
        }
    }

    @Override
    public void handle(String tag, String msg, JsBridgeCallback callback) {
        // callAction returns false for a tag with no action without calling callback, so such a
        // call gets no reply.
        if (callAction(tag, msg, callback)) {

        }
    }
}
