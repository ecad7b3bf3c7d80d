/*
 * Builds the body of a keyword search, paged by curPage and totalCount, with an optional filter.
 * The constructor sets every field, and the setters let one instance be reused, for example for
 * the next page, before getContent is called again. Each call rebuilds the JSON from the current
 * fields plus the current account token.
 */
package net.zenvotro.component.protocol.account;

import android.content.Context;

import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.box2.BoxRequest;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

/**
 * 商家搜索
 *
 *
 */
public class KeywordSearchRequest extends BoxRequest {
    /**
     * customerId
     */
    private String user;
    /**
     * totalCount 返回结果条数
     */
    private int totalCount = 1;
    /**
     * curPage 当前页数
     */
    private int curPage = 1;
    /**
     * filter (可选)
     */
    private String filter;
    /**
     * keyword 搜索关键字
     */
    private String keyword;


    /**
     * Replaces the customer id, which is sent under the key usr.
     */
    public void attachCommonInfo(String customerId) {
        this.user = customerId;
    }

    /**
     * 构造函数
     *
     * @param context 上下文变量
     * @param customerId customerId
     * @param totalCount totalCount 返回结果条数
     * @param curPage curPage 当前页数
     * @param filter filter (可选)
     * @param keyword keyword 搜索关键字
     */
    public KeywordSearchRequest(Context context, String customerId, int totalCount, int curPage, String filter, String keyword) {
        super(context);
        this.user = customerId;
        this.totalCount = totalCount;
        this.curPage = curPage;
        this.filter = filter;
        this.keyword = keyword;
    }

    @Override
    public int getCmdType() {
        return 11370;
    }

    @Override
    public void onResponse(int requestType, int result, String content) {
    }

    @Override
    public String getContent() {
        JSONObject body = new JSONObject();
        try {
            body.put("usr", this.user);
            body.put("keyword", this.keyword);
            // Counts are sent as decimal strings, not JSON numbers: totalCount 20 and curPage 3
            // become "totalcount":"20" and "curpage":"3".
            body.put("totalcount", Integer.toString(this.totalCount));
            body.put("curpage", Integer.toString(this.curPage));
            // The filter is optional; a null filter is left out of the body because JSONObject.put
            // removes null values.
            body.put("filter", this.filter);
            body.put("token", WinAccountManager.getInstance(this.mContext).getToken());
        } catch (Exception e) {
            Logger.timeTraceArgs(new String[]{e.getMessage()});
        }
        return body.toString();
    }

    @Override
    public byte[] getExtraBytes() {
        return null;
    }

    @Override
    public int getSendMode() {
        return 0;
    }


    @Override
    public void reset() {

    }


    /**
     * Changing the page leaves keyword and filter as they are, so setCurPage(2) followed by
     * getContent asks for the next page of the same search.
     */
    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
