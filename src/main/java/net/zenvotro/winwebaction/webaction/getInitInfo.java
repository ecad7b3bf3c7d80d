/*
 * Builds the page's initial vote summary from the local download database. The cordova entry takes
 * an optional document id and reads the current content id from TempData. It then returns the JSON
 * built by getInitInfo(String) through mCordovaCallback. That method first sends a
 * VoteListRequest, whose listener saves the fetched votes, total count and download id into the
 * database. It then queries the stored vote rows for the content and document ids, keeps the
 * "totalRecord" row apart from the rest, and flags whether any "vaccine" row exists. jsbridge
 * calls are not handled.
 */
package net.zenvotro.winwebaction.webaction;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import java.util.List;

import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.download.DownloadDatabase;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.request.VoteListRequest;
import net.zenvotro.winbase.TempData;
import net.zenvotro.winbase.util.ResourceIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getInitInfo extends BaseWebAction {
	private static final String TAG = getInitInfo.class.getSimpleName();

	/**
	 * Kept as a field so the listener reads the votes and total record from the same request that
	 * was sent.
	 */
	private VoteListRequest mWinProtocal387;
	/**
	 * Zero means not yet known; the first row read by the query sets it, and the listener saves it
	 * along with the votes.
	 */
	private long mDbId = 0;
	private DownloadDatabase mDownloadDBOperator;
	private String mContentId;

	private void getInitInfo(JSONArray jasonarray) throws JSONException {
		// Must be set before getInitInfo(String) runs, since both the query and the listener use
		// it.
		mDownloadDBOperator = DownloadDatabase.getInstance(mActivity);
		String docId = null;
		if (null != jasonarray && jasonarray.length() > 0) {
			docId = jasonarray.get(0).toString();
		}

		// Read before getInitInfo(docId) because getInitNumsDates sends mContentId in the request
		// and the query filters on it.
		mContentId = TempData.getString("contentid");
		mCordovaCallback.onObjectResult(getInitInfo(docId));
	}

	@Override
	public boolean cordova(JSONArray args, WinCordovaCallback callbackContext) throws JSONException {
		getInitInfo(args);
		return true;
	}

	public JSONObject getInitInfo(String docId) throws JSONException {
		getInitNumsDates();
		JSONObject obj = new JSONObject();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// nothing is done here for API 14 and above
		}
		// The flag is always "false", sent as a string like the other values.
		obj.put("isCanPlayVideoFlag", Boolean.toString(false));
		String where = "";
		String[] whereArgs = null;
		// With a doc id, rows of either id match, e.g. content "c1" and doc "d9" select res_id c1
		// or d9; without one only the content id is used.
		if (!TextUtils.isEmpty(docId)) {
			where = "res_id=? or res_id=?";
			whereArgs = new String[]{mContentId, docId};
		} else {
			where = "res_id=?";
			whereArgs = new String[]{mContentId};
		}
		Cursor cursor = mDownloadDBOperator.queryVotes(null, where, whereArgs, null, null, null);

		boolean appointmentFlag = false;
		if (cursor != null) {
			cursor.moveToFirst();
			JSONArray array = new JSONArray();
			// An empty result gives "totalRecord" "0" and an empty "vote" array.
			if (cursor.isAfterLast()) {
				obj.put("totalRecord", "0");
			}
			while (!cursor.isAfterLast()) {
				String type = cursor.getString(cursor.getColumnIndex("type"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String num = cursor.getString(cursor.getColumnIndex("num"));
				// Only the first row's download_id is taken, and only while mDbId is still zero,
				// so later calls keep the first value.
				if (0 == mDbId) {
					mDbId = cursor.getLong(cursor.getColumnIndex("download_id"));
				}
				// The totalRecord row carries the count in its num column and is not added to the
				// vote array.
				if (type.equals("totalRecord")) {
					obj.put("totalRecord", num);
				} else {
					JSONObject item = new JSONObject();
					item.put("type", type);
					item.put("name", name);
					item.put("num", num);

					array.put(item);
					if ("vaccine".equals(type)) {
						appointmentFlag = true;
					}
				}
				cursor.moveToNext();
			}
			obj.put("vote", array);
			cursor.close();
		}

		// "appointmentFlag" is "true" only when some row has type "vaccine"; with a null cursor it
		// is "false" and no "vote" key is set.
		obj.put("appointmentFlag", Boolean.toString(appointmentFlag));
		return obj;
	}

	public void getInitNumsDates() {
		mWinProtocal387 = new VoteListRequest(mActivity, mContentId, "1");
		mWinProtocal387.setListener(callback_387);
		mWinProtocal387.send(true);
	}

	private BaseRequest.ProtocolListener callback_387 = new BaseRequest.ProtocolListener() {
		@Override
		public void onProtocolResult(int code, ResponseParser result, String reserved) {
			switch (result.error) {
				case 0:
					List<ErrorInfo> voteList = mWinProtocal387.getVotes();
					int totalRecord = mWinProtocal387.getTotalRecord();

					mDownloadDBOperator.saveVotes(mContentId, mDbId, voteList, totalRecord);

					break;
				case -1:

					// The string is resolved by name at runtime; a zero id means it was not found,
					// and then no toast is shown.
					int noNet = ResourceIds.getStringId("load_acvt_no_nw");
					if (noNet != 0) {
						ToastHelper.showMessage(mActivity, noNet);
					}
					break;
				// These two codes are only logged, not shown to the user.
				case 38701:
					Logger.timeTraceArgs(TAG, ErrorCodes.getErrorMessage(result.error));
					break;
				case 38702:
					Logger.timeTraceArgs(TAG, ErrorCodes.getErrorMessage(result.error));
					break;
				default:
					String msg = ErrorCodes.getErrorMessage(result.error);
					if (!TextUtils.isEmpty(msg)) {
						ToastHelper.showMessage(mActivity, msg);
					}
					break;
			}
		}
	};

	@Override
	public boolean jsbridge(String action, JsBridgeCallback callbackContext) {
		return false;
	}
}
