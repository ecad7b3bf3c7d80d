/*
 * Sends protocol 380 with a page, a user id, an isba flag, two filters and a reservation code as
 * string parameters, then fills one ShopGroup from the reply. The group's selected flag records
 * whether the call gave a usable result, so callers should read it through getResult after
 * onResult has run.
 */
package net.zenvotro.component.protocol.p3xx;

import java.util.ArrayList;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.ShopGroup;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReservationListRequest extends BaseProtocolRequest {
    
    /**
     * Created up front so getResult never returns null, even before any reply arrives.
     */
    private ShopGroup result = new ShopGroup();
    
    private int page = 1;
    private String userId= "";
    private String isBa= "0";
    private String counterFilter= "0";
    private String statusFilter= "0";
    private String reservationCode;
    
    public ReservationListRequest(int page, String userId, String isBa, 
            String counterFilter, String statusFilter, String reservationCode) {
        super(380, false);
        this.page = page;
        this.userId = userId;
        this.isBa = isBa;
        this.counterFilter = counterFilter;
        this.statusFilter = statusFilter;
        this.reservationCode = reservationCode;
    }
    
    @Override
    protected void onResult(int error, String json, String desc) 
    {
        try {
            // Cleared first so that any error other than 0 or 38001, or an exception while
            // parsing, leaves the group unselected.
            result.selected = false;
            if (error == 0) {
                JsonHelper.populate(new JSONObject(json), result);
                // Set only after populate returns; if parsing throws, this line is skipped and the
                // catch leaves selected false.
                result.selected = true;
            }  else if (error == 38001) {
                // 38001 counts as success with an empty list
                result.selected = true;
                result.groupName = "0";
                result.shops = new ArrayList<>();
            }
        } catch(Exception ex) {
            Logger.timeTraceArgs(this.TAG, ex.getMessage());
        }
    }

    @Override
    protected void fillParams(JSONObject paramsObj) throws JSONException {
        // The page goes out as a string, e.g. 2 becomes "2".
        paramsObj.put("page", String.valueOf(this.page));
        paramsObj.put("userid", this.userId);
        paramsObj.put("isba", this.isBa);
        paramsObj.put("counter_filter", this.counterFilter);
        paramsObj.put("status_filter", this.statusFilter);
        paramsObj.put("reservation_code", this.reservationCode);        
    }
    
    public ShopGroup getResult() {
        return this.result;
    }
    
}
