/*
 * Base for article list screens. It owns the request objects, fetches article pages and turns
 * protocol results into calls to abstract hooks that a subclass implements. Results for 187 and
 * 193 are parsed on the main thread into ArticleList2 and handed to onArticlesLoaded, and results
 * for 194 become onListResult. ArticleAdapter draws each row by calling the subclass's
 * getItemView. onCreate must run before loadArticles, since it creates the requests and the
 * inflater.
 */
package net.zenvotro.wincrm.frame.article.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.zenvotro.component.common.BaseWinstatActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.business.ArticleListRequest;
import net.zenvotro.component.protocol.business.UserGroupRequest;
import net.zenvotro.component.protocol.business.UserTargetDetailRequest;
import net.zenvotro.component.protocol.datamodle.ArticleDetail;
import net.zenvotro.component.protocol.datamodle.ArticleList2;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.UtilsThread;
import net.zenvotro.wincrm.frame.article.LoginChecker;

public abstract class ArticlesListBaseActivity extends BaseWinstatActivity implements
        BaseRequest.ProtocolListener {

    private ArticleListRequest articleRequest;

    private UserGroupRequest listRequest;

    private UserTargetDetailRequest deleteRequest;

    protected LayoutInflater inflater;

    /**
     * The user id is attached only when logged in. page is passed through unchanged as a string,
     * whereas ArticleListActivity converts an int.
     */
    protected void loadArticles(String type, String page) {
        if (LoginChecker.isLoggedIn(ArticlesListBaseActivity.this)) {
            String userId = null;
            userId = UserManager.getInstance(ArticlesListBaseActivity.this).getCurrentUser().getUserId();
            articleRequest.setUserId(userId);
        }
        articleRequest.setArticleType(type);
        articleRequest.setPage(page);
        articleRequest.send(true);
    }

    /**
     * A null article starts the detail screen without the "article" extra. The result comes back
     * to this activity under requestCode.
     */
    protected void jumpToDetail(ArticleDetail article, Class cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        if (article != null) {
            intent.putExtra("article", article);
        }
        NaviEngine.doJumpForwardWithResult(this, intent, requestCode);
    }

    public abstract View getItemView(int position, View convertView);

    public abstract void onListResult(boolean success);

    public abstract void onArticlesLoaded(boolean end, ArticleList2 articles);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        articleRequest = new ArticleListRequest(this);
        articleRequest.setListener(this);
        listRequest = new UserGroupRequest(this);
        listRequest.setListener(this);
        deleteRequest = new UserTargetDetailRequest(this);
        deleteRequest.setListener(this);
    }

    /*
     * (non-Javadoc)
     * @see net.zenvotro.winbase.request.BaseRequest.ProtocolListener#onProtocolResult(int,
     *      net.zenvotro.winbase.navi.ResponseParser, java.lang.String)
     */
    @Override
    public void onProtocolResult(int code, final ResponseParser response, String msg) {
        switch (code) {
            case 187:
            case 193:
                // A nonzero error calls no hook at all.
                if (response.error == 0) {
                    UtilsThread.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            final ArticleList2 articleList = new ArticleList2(response.content);
                            // A null or empty article list is reported as the end of the data with
                            // a null list. A subclass receiving onArticlesLoaded(true, null) must
                            // not read the articles argument.
                            if (articleList.getArticles() != null && articleList.getArticles().size() > 0) {
                                onArticlesLoaded(false, articleList);
                            } else {
                                onArticlesLoaded(true, null);
                            }
                        }
                    });
                }
                break;
            case 194:
                // Both outcomes are posted to the main thread, so onListResult can update views
                // directly.
                UtilsThread.getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (response.error == 0) {
                            onListResult(true);
                        } else {
                            onListResult(false);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    public class ArticleAdapter extends BaseAdapter {

        /**
         * A limit of 0 means the row count is not capped.
         */
        private int limit = 0;

        private List<ArticleDetail> articles;

        public ArticleAdapter(int limit, List<ArticleDetail> articles) {
            this.limit = limit;
            this.articles = articles;
        }

        public ArticleDetail getArticle(int position) {
            return articles.get(position);
        }

        @Override
        public int getCount() {
            // The count is capped only when limit is nonzero. With limit 3, five articles give
            // three rows and two articles give two rows; with limit 0, all articles are shown.
            return limit != 0 ? (articles.size() > limit ? limit : articles.size()) : articles.size();
        }

        @Override
        public Object getItem(int position) {
            return getArticle(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row building is left to the enclosing activity's getItemView, and the parent view is
            // not passed on.
            return getItemView(position, convertView);
        }

    }

}
