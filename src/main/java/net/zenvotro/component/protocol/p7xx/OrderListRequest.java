/*
 * Builds protocol-731 order queries in one of two shapes chosen by isTotal. The three-argument
 * constructor sets only customer and isTotal, while the longer constructors fill status, paging,
 * order id and an optional date range and leave isTotal at 0. buildBody checks isTotal to decide
 * which fields to send.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListRequest extends BaseRequest {

    private String salerId;
    private String customer;
    private int isTotal;
    private int currentPageNo;
    private int pageSize;
    private int status;
    private String startDate;
    private String endDate;
    private String orderId;
    
    public OrderListRequest(Context context, String customer, int isTotal) {
        super(context);
        this.customer = customer;
        this.protocolType = 731;
        this.isTotal = isTotal;
    }
    
    public OrderListRequest(Context context, String customer, int status, int currentPageNo, int pageSize, String orderId) {
        // Delegates with null dates; org.json drops keys given null, so "startDate" and "endDate"
        // are then left out of the body.
        this(context, customer, status, currentPageNo, pageSize, orderId, null, null);
    }

    public OrderListRequest(Context context, String customer, int status, int currentPageNo, int pageSize, String orderId,
            String startDate, String endDate) {
        super(context);
        
        this.customer = customer;
        this.currentPageNo = currentPageNo;
        this.pageSize = pageSize;
        this.protocolType = 731;
        this.status = status;
        this.startDate = startDate;
        this.endDate = endDate;
        this.orderId= orderId;
    }

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}
	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("customer", this.customer);
            // Only exactly 1 selects the total form; e.g. isTotal 2 from the short constructor
            // falls into the paged branch and sends status 0, page 0 and size 0, since those
            // fields were never set.
            if(this.isTotal == 1) {
                jo.put("isTotal", this.isTotal);
            } else {
                jo.put("status", this.status);
                jo.put("currentPageNo", this.currentPageNo);
                jo.put("pageSize", this.pageSize);
                jo.put("orderid", this.orderId);
                // The paged form always sends "isNew" as "1".
                jo.put("isNew", "1");
                jo.put("startDate", this.startDate);
                jo.put("endDate", this.endDate);
                jo.put("salerId", this.salerId);
            }
        } catch (JSONException ex) {
            Logger.error(TAG, ex.getMessage());
        }

        return jo.toString();
	}
}
