/*
 * Sends an invoice operation under protocolType 108 by copying the fields of a generic ItemRecord
 * into named JSON keys. The record's generic getters carry invoice meaning here, so the mapping in
 * buildBody is the only place that ties, for example, getImageUrl to the invoice title. onResult
 * ignores the reply.
 */
package net.zenvotro.component.protocol.business;

import android.content.Context;

import net.zenvotro.component.protocol.datamodle.ItemRecord;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class InvoiceSubmitRequest extends BaseRequest {

    private String customerId;
    private String password;
    private JSONObject address;
    
    /**
     * The record whose generic slots hold the invoice data. It may be null, in which case every
     * invoice key is left out.
     */
    private ItemRecord invoice;
    /**
     * 发票操作
     */
    public InvoiceSubmitRequest(Context context, ItemRecord invoice) {
        super(context);
        protocolType = 108;
        this.invoice = invoice;
    }

    @Override
    public void onResult(int statusCode, ResponseParser parser, String tradeNo) {

    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("pwd", password);
            jo.put("customerId", customerId);
            jo.put("address", address);

            // The mapping goes by position: key to userid, value to opType, label to invoiceSysNo,
            // summary to mode, imageUrl to title, linkUrl to content, status to company, and
            // remark to note. Code that fills the ItemRecord must follow the same slot assignment.
            if (null != invoice) {
                jo.put("userid", invoice.getKey());
                jo.put("opType", invoice.getValue());
                jo.put("invoiceSysNo", invoice.getLabel());
                jo.put("mode", invoice.getSummary());
                jo.put("title", invoice.getImageUrl());
                jo.put("content", invoice.getLinkUrl());
                jo.put("company", invoice.getStatus());
                jo.put("note", invoice.getRemark());
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return jo.toString();
    }
    
}
