/*
 * Requests one page of messages under protocol 370. If notification was switched on beforehand, it
 * raises a message-box flag when any message is newer than the timestamp held by CartCache.
 * sendRequest(true) must be called before the reply arrives, because onResult reads that flag
 * right after it parses the content into a PageResult. The body uses the user id, falls back to
 * the second id only when the first is empty, and adds keyword and filter only when they are
 * non-empty.
 */
package net.zenvotro.component.protocol.p3xx;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import net.zenvotro.component.protocol.datamodle.AlertInfo;
import net.zenvotro.component.protocol.datamodle.CartCache;
import net.zenvotro.component.protocol.datamodle.PageResult;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * messages page request
 *
 */
public class MessagePageRequest extends BaseRequest {

	private static final String TAG = MessagePageRequest.class.getSimpleName();

	/**
	 * current page
	 */
	private int curPage = 1;
	private String userId;
	private String fallbackUserId;

	/**
	 * total count
	 */
	private int totalCount = 1;

	/**
	 * key word
	 */
	private String keyword;

	/**
	 * filter
	 */
	private String filter;

	/**
	 * class of result
	 */
	private PageResult result;

	/**
	 * Only sendRequest sets this flag. While it is false, replies are parsed but never raise the
	 * notification.
	 */
	private boolean notifyPending = false;
	
	/**
	 * Counts the notifications raised. It grows by at most one per reply, because the loop breaks
	 * after the first newer message.
	 */
	int notifyCount = 0;
	private Context requestContext;

	public MessagePageRequest(Context context, String userId, String keyword, int curPage, int totalCount,
			String fallbackUserId) {
		super(context);

		this.protocolType = 370;
		this.userId = userId;
		this.keyword = keyword;
		this.curPage = curPage;
		this.totalCount = totalCount;
		this.requestContext = context;
		  this.fallbackUserId=fallbackUserId;
	}

	@Override
	public void onResult(int error, ResponseParser parser, String jobId) {

		// The error argument is not used here; success is judged by parser.error. On any other
		// value the result keeps its previous value, which is null before the first success.
		if (parser.error == 0) {

			this.result = new PageResult(parser.content);
			checkNewMessages();
		}
	}

	/**
	 * flags the message box when a message is newer than the stored timestamp
	 */
	private void checkNewMessages() {
		if (this.notifyPending && this.result != null && this.result.getItems() != null){
			if (this.result.getItems().size() == 0) {
				return;
			}
			for(AlertInfo alertInfo :this.result.getItems()){
				// TimeUtils.parseTime turns the alert time into a number that is compared with the
				// CartCache timestamp. For example, alerts at 100 and 300 against a stored 200
				// trigger once, on the alert at 300.
				if(TimeUtils.parseTime(alertInfo.getAlertTime()) > CartCache.getInstance().getTimestamp()){


					notifyCount++;

					Log.e("test set true","test set true: "+notifyCount);

						// Persists messagepush as true and posts MSG_BOX_NOTIFY, so both listeners
						// and later reads of the preference see the new-message state.
						PreferenceStore.putBoolean(context, "messagepush", true);
						MsgCenter.post (MsgType.MSG_BOX_NOTIFY, true);

					break;
				}
			}
		}
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public void sendRequest(boolean notify) {
		this.notifyPending = notify;
	}

	@Override
	public int getType() {
		return TYPE_PROTOCOL;
	}

	@Override
	public String buildBody() {
		JSONObject jsonObj = new JSONObject();

		try {
			// usr gets userId when that is non-empty, otherwise fallbackUserId when that is
			// non-empty. If both are empty, the key is omitted.
			if(!TextUtils.isEmpty(this.userId)) {
				jsonObj.put("usr", this.userId);
			} else if(!TextUtils.isEmpty(this.fallbackUserId)) {
				jsonObj.put("usr", this.fallbackUserId);
			}
			// The counts are sent as decimal strings, so a curPage of 2 becomes "2".
			jsonObj.put("totalcount", Integer.toString(this.totalCount));

			if (!TextUtils.isEmpty(keyword)) {
				jsonObj.put("keyword", this.keyword);
			}
			jsonObj.put("curpage", Integer.toString(this.curPage));

			if (!TextUtils.isEmpty(this.filter)) {
				jsonObj.put("filter", this.filter);
			}
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}

		return jsonObj.toString();
	}

	/**
	 * return result
	 * @return
	 */
	public PageResult getResult() {
		return this.result;
	}
}
