/*
 * Requests one article's details under protocol 188. The constructor fixes the protocol,
 * setArticleId and setUserId supply the values, and buildBody serializes them with the current
 * group from AppContext.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 获取文章详情
 */
public class ArticleDetailRequest extends BaseRequest {
    /**
     * 文章编号
     */
    private String articleId;

    /**
     * 当前用户编号
     */
    private String userId;

    /**
     * 构造函数
     * 
     * @param context
     *            Context Class
     */
    public ArticleDetailRequest(Context context) {
        super(context);

        this.protocolType = 188;
    }

    @Override
    public void onResult(int requestType, ResponseParser parser, String content) {
    }

    /**
     * Must be called before buildBody; a null id leaves articleid out of the body.
     */
    public void setArticleId(String aId) {
        this.articleId = aId;

    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    public void setUserId(String uid) {
        this.userId = uid;

    }

    @Override
    public String buildBody() {
        JSONObject content = new JSONObject();
        try {
            content.put("articleid", this.articleId);
            content.put("userid", this.userId);
            // The group is read when the body is built, not stored, so it follows any change in
            // AppContext.
            content.put("grp", AppContext.getGroup());
        } catch (Exception e) {
            Logger.timeTraceArgs(new String[] { e.getMessage() });
        }

        return content.toString();
    }

}
