/*
 * Builds the protocol 745 request for one page of a customer's results from a page number and a
 * page size. buildBody sends both counts as decimal strings alongside the customer string.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class PagedCustomerRequest extends BaseRequest {

    public PagedCustomerRequest(Context context, String customer,
                                int currentPageNo, int pageSize) {
        super(context);

        protocolType = 745;

        this.customer = customer;
        this.currentPageNo = currentPageNo;
        this.pageSize = pageSize;
    }

    @Override
    public void onResult(int status, ResponseParser response, String errMsg) {

    }

    private String customer;
    private int currentPageNo;
    private int pageSize;

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject data = new JSONObject();
        try {
            data.put("customer", this.customer);
            // Numbers go out as strings: page 2 of size 20 gives "pageSize":"20" and
            // "currentPageNo":"2". Any int, including 0 or a negative value, is passed through as
            // written.
            data.put("pageSize", Integer.toString(this.pageSize));
            data.put("currentPageNo", Integer.toString(this.currentPageNo));
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return data.toString();
    }

}
