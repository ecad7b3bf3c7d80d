/*
 * Fetches one page of votes for a content id and keeps the parsed entries and the total count for
 * callers to read afterwards. buildBody sends contentId and page. onResult either shows a toast
 * for a failed request or fills votes and totalRecord from the reply.
 */
package net.zenvotro.winbase.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.util.ResourceIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteListRequest extends BaseRequest {
	
	private String contentId;
	
    private String page;
    
    private int totalRecord = 0;
    
    /**
     * Kept across replies and replaced only when a reply carries a non-empty vote array.
     */
    private List<ErrorInfo> votes = new ArrayList<ErrorInfo>();
    
    public VoteListRequest(Context context, String contentId, String page) {
        super(context);
        protocolType = 387;
        this.contentId = contentId;
        this.page = page;
    }

    
	/* (non-Javadoc)
	 * @see net.zenvotro.winbase.request.BaseRequest#getType()
	 */
	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	/* (non-Javadoc)
	 * @see net.zenvotro.winbase.request.BaseRequest#buildBody()
	 */
	@Override
	public String buildBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("contentId", contentId);
            json.put("page", page);
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        return json.toString();
	}

	/* (non-Javadoc)
	 * @see net.zenvotro.winbase.request.BaseRequest#onResult(int, net.zenvotro.winbase.navi.ResponseParser, java.lang.String)
	 */
	@Override
	public void onResult(int type, ResponseParser response, String message) {
        // Error -1 shows a string resource looked up by name, skipped when the lookup returns 0.
        // Any other nonzero code shows the mapped error message if it is not empty. response is
        // never null here, because ResponseHandler substitutes an error response for a null one.
        if (response.error == -1) {
            int resource = ResourceIds.getStringId("load_acvt_no_nw");
            if (resource != 0) {
                ToastHelper.showMessage(context, resource);
            }
        } else if (response.error != 0) {
            String error = ErrorCodes.getErrorMessage(response.error);
            if (!TextUtils.isEmpty(error)) {
                ToastHelper.showMessage(context, error);
            }
        } else if (response.error == 0) {
        	try {
        		JSONObject object = new JSONObject(response.content);
        		// A reply without totalRecord keeps the previous count.
        		if(object.has("totalRecord")){
        			totalRecord = object.getInt("totalRecord");
        		}
        		if(object.has("vote")){
        			JSONArray array = object.getJSONArray("vote");
        			// An empty or absent array leaves the earlier list in place. A JSON error
        			// while reading the entries leaves the list cleared and only partly filled.
        			if(null != array && array.length() > 0){
        				votes.clear(); 
                    	JSONObject obj = null;
                    	int size = array.length();
                    	for(int i=0; i<size; i++ ){
                    		obj = array.getJSONObject(i);
                    		ErrorInfo errorInfo = new ErrorInfo(obj);
                    		votes.add(errorInfo);
                    	}
        			}
        		}
			} catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
			}
        }else {
            Logger.error(VoteListRequest.class.getSimpleName(), "" + message);
        }
	}


	/**
	 * Returns the live list, which the next reply may clear and refill.
	 */
	public List<ErrorInfo> getVotes() {
		return votes;
	}

	public int getTotalRecord() {
		return totalRecord;
	}


	public String getContentId() {
		return contentId;
	}

}
