/*
 * Requests one page of articles of a given type under protocol 187. buildBody assembles the JSON
 * body from the setter values, a fixed page size and the current group from AppContext.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 
 * 获取文章列表数据
 *
 */
public class ArticleListRequest extends BaseRequest {
    private String articleType;
    private String page;
    private String userId;
    private String pageSize;

    public ArticleListRequest(Context context) {
        super(context);

        // The page size is always the string "20"; it has no setter, so every request asks for 20
        // articles.
        this.pageSize = "20";

        this.protocolType = 187;
    }

    @Override
    public void onResult(int requestType, ResponseParser parser, String content) {
    }

    public void setArticleType(String articleType) {
        this.articleType = articleType;
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    /**
     * Pages are strings and are sent as given; for example, setPage("2") yields "page":"2" next to
     * "pagesize":"20".
     */
    public void setPage(String page) {
        this.page = page;
    }

    @Override
    public String buildBody() {
        JSONObject object = new JSONObject();
        try {
            object.put("article_type", articleType);
            object.put("page", page);
            object.put("pagesize", pageSize);
            object.put("userid", userId);
            object.put("grp",  AppContext.getGroup());
        } catch (Exception e) {
            Logger.timeTraceArgs(new String[] { e.getMessage() });
        }
        return object.toString();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
