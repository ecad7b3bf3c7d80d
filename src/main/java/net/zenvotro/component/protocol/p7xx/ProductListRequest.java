/*
 * Builds a protocol-701 product search body from a page number, a page size and a ProductFilter,
 * sending most filter values as strings with "" for absent ones. Brand and category id lists are
 * joined with underscores, prices are sent as Double strings, and a few optional keys are added
 * only when non-empty. DefaultProductListRequest reuses this body under another protocol number.
 */
package net.zenvotro.component.protocol.p7xx;

import android.content.Context;
import android.text.TextUtils;

import net.zenvotro.component.protocol.p7xx.model.ProductFilter;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListRequest extends BaseRequest {

    private final static String TAG = ProductListRequest.class.getSimpleName();

    /**
     * Must be non-null: buildBody reads it without a check, and the resulting NullPointerException
     * is not a JSONException, so the catch there does not stop it.
     */
    private ProductFilter filter;

    private int pageNo;
    private int pageSize;

    public ProductListRequest(Context context, ProductFilter filter, int pageNo, int pageSize) {
        super(context);

        this.filter = filter;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
        this.protocolType = 701;
    }

    @Override
    public int getType() {
        return TYPE_PROTOCOL;
    }

    @Override
    public String buildBody() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("pageNo", Integer.toString(this.pageNo));
            jo.put("pageSize", Integer.toString(this.pageSize));

            // Filter getters feed these keys: the keyword is sent as "catCode", and further down
            // the category code as "keyword", the brand id as "userid" and the search text as
            // "subBrand".
            if (!TextUtils.isEmpty(filter.getKeyword()))
                jo.put("catCode", filter.getKeyword());
            else
                jo.put("catCode", "");

            if (filter.getBrandIds() != null) {
                // Each id is followed by "_" and the last one is trimmed, so ["12","7"] gives
                // "12_7" and an empty list gives "".
                StringBuffer sb = new StringBuffer();
                for (String id : filter.getBrandIds())
                    sb.append(id).append("_");
                // The length check keeps an empty list from reaching charAt(-1).
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_')
                    sb.deleteCharAt(sb.length() - 1);
                jo.put("brand", sb.toString());
            } else {
                jo.put("brand", "");
            }

            if (filter.getCategoryIds() != null) {
                StringBuffer sb = new StringBuffer();
                for (String id : filter.getCategoryIds())
                    sb.append(id).append("_");
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '_')
                    sb.deleteCharAt(sb.length() - 1);
                jo.put("attribute", sb.toString());
            } else {
                jo.put("attribute", "");
            }
            // Double.toString gives forms like "0.0" or "199.5", never a bare integer.
            jo.put("minPrice", Double.toString(filter.getMinPrice()));
            jo.put("maxPrice", Double.toString(filter.getMaxPrice()));


            if (!TextUtils.isEmpty(filter.getCategoryCode()))
                jo.put("keyword", filter.getCategoryCode());
            else
                jo.put("keyword", "");

            // The filter's page size is sent as "type" and its page number as "sort", separately
            // from this request's own pageNo and pageSize above.
            jo.put("type", Integer.toString(filter.getPageSize()));

            jo.put("sort", Integer.toString(filter.getPageNo()));

            if (!TextUtils.isEmpty(filter.getBrandId()))
                jo.put("userid", filter.getBrandId());
            else
                jo.put("userid", "");

            if (!TextUtils.isEmpty(filter.getDealerId()))
                jo.put("dealerId", filter.getDealerId());
            else
                jo.put("dealerId", "");
            // These four keys are left out entirely when their value is null or empty, unlike the
            // keys above, which fall back to "".
            if (!TextUtils.isEmpty(filter.getSortOrder()))
                jo.put("obtainType", filter.getSortOrder());

            if (!TextUtils.isEmpty(filter.getSortField()))
                jo.put("positionCode", filter.getSortField());

            if (!TextUtils.isEmpty(filter.getSearchText()))
                jo.put("subBrand", filter.getSearchText());

            if (!TextUtils.isEmpty(filter.getOrderType())) {
                jo.put("catName", filter.getOrderType());
            }

        } catch (JSONException ex) {
            Logger.timeTraceArgs(TAG, ex.getMessage());
        }

        return jo.toString();
    }

	@Override
	public void onResult(int error, ResponseParser parser, String mediaType) {
	}

}
