/*
 * Sends a category id with a page and a page size under protocol 332 and keeps nothing from the
 * reply; getAppKey takes the key from the inherited appInfo.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

/**
 * 获取分类详细项请求
 */
public class CategoryPageRequest extends BaseRequest {
    public static final String TAG = CategoryPageRequest.class.getSimpleName();
    // 分类id
    private String category;
    // 页码
    private String page = "0";
    // 页码大小
    private String pageSize = "20";

    /**
     * The constructor overwrites the "0" and "20" initial values with its arguments, even null
     * ones, and a null value then drops that key from the body because org.json removes a key put
     * with null.
     */
    public CategoryPageRequest(Context context, String category, String page, String pageSize) {
        super(context);
        this.category = category;
        this.page = page;
        this.pageSize = pageSize;
        this.protocolType = 332;
    }

    @Override
    public int getType() {
        return BaseRequest.TYPE_PROTOCOL;
    }

    @Override
    protected String getAppKey() {
        return appInfo.getAppKey();
    }

    @Override
    public String buildBody() {
        JSONObject postObj = new JSONObject();
        try {
            // Values are sent as the given strings, e.g. ("12","1","20") gives
            // {"category":"12","page":"1","pagesize":"20"}.
            postObj.put("category", category);
            postObj.put("page", page);
            postObj.put("pagesize", pageSize);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return postObj.toString();
    }

    @Override
    public void onResult(int processid, ResponseParser resp, String userData) {

    }
}
