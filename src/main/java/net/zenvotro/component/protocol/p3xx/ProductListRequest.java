/*
 * Builds a paged product query under protocol 331 from either a search text or a single key/value
 * filter. An optional article name and user id can be set before sending, and the app group is
 * always added; the reply is ignored.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.component.protocol.datamodle.KeyValue;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListRequest extends BaseRequest {
    private KeyValue filter;
    private String search;
    private String id;
    private String page;
    private String pageSize;
    private String articleName;
    private String userId;

    public ProductListRequest(Context context, String search, int page, int pagesize) {
        super(context);
        initParams(null, search, null, page, pagesize);
    }

    public ProductListRequest(Context context, KeyValue keyFilter, int page, int pagesize) {
        super(context);
        initParams(keyFilter, null, null, page, pagesize);
    }

    /**
     * Both constructors route here, each passing null for the argument it does not use.
     */
    private void initParams(KeyValue keyFilter, String search, String id, int page, int pagesize) {
        this.protocolType = 331;
        this.filter = keyFilter;
        this.search = search;
        this.id = id;
        // Non-positive values fall back: page 0 becomes "1" and pagesize -5 becomes "20", while
        // page 3 and pagesize 10 stay "3" and "10".
        this.page = Integer.toString((page > 0) ? page : 1);
        this.pageSize = Integer.toString((pagesize > 0) ? pagesize : 20);
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject postObj = new JSONObject();
        try {
            postObj.put("pagesize", pageSize);
            postObj.put("page", page);
            if (!TextUtils.isEmpty(id)) {
                postObj.put("id", id);
            }
            // The filter is sent under its own key only when key and value are non-empty and the
            // value is not the literal text "null".
            if (filter != null && !TextUtils.isEmpty(filter.getKey()) && !TextUtils.isEmpty(filter.getValue()) && !"null".equals(filter.getValue())) {
                // The filter is written after page and pagesize, so a filter whose key is "page"
                // replaces the page; search and article_name come later and would in turn replace
                // a filter with the same key.
                postObj.put(filter.getKey(), filter.getValue());
            }
            if (!TextUtils.isEmpty(search)) {
                postObj.put("search", search);
            }
            if (!TextUtils.isEmpty(articleName)) {
                postObj.put("article_name", articleName);
            }
            if (!TextUtils.isEmpty(userId)) {
            	postObj.put("userid", userId);
            }
            // grp is added on every call from AppContext.getGroup().
            postObj.put("grp", AppContext.getGroup());
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return postObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {
    }

    /**
     * Not set by either constructor; it must be called before buildBody runs to reach the body.
     */
    public void setArticleName(String articleName) {
        this.articleName = articleName;
    }

	/**
	 * Like the article name, this is included only if set before buildBody and non-empty.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
}
