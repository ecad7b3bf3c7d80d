/*
 * On each broadcast, unless the static enabled flag is off, fires a message-page request for the
 * current user, then asks the server for per-category article counts. Each count in the response's
 * "jmap" object is compared with the value saved under the same name in the "ArticleRecodes"
 * preference store. The new value is then saved. If any count differs, a NEW_ARTICLE event is
 * posted to MsgCenter.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.zenvotro.component.protocol.business.NoParamRequest;
import net.zenvotro.component.protocol.p3xx.MessagePageRequest;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.WinCRMApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BA
 * 检查各栏目文章数量是否变化，有新文章时发出通知
 * 
 */
public class MsgBoxReceiver extends BroadcastReceiver {
	/**
	 * A global switch that other code can clear to make onReceive return at once.
	 */
	public static boolean enabled = true;

	private PreferenceStore recordStore;

	/**
	 * These four fields hold the last counts read from the response, and only the callback writes
	 * them.
	 */
	private String charmNum;
	private String beautyNum;
	private String spicyNum;
	private String fashionNum;

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!MsgBoxReceiver.enabled) {
			return;
		}
		CustomerInfo user = UserManager.getInstance(context).getCurrentUser();
		// Without a current user, the request is sent with an empty member id.
		String memberId = "";
		if (user != null) {
			memberId = user.getMobile();
		}

		MessagePageRequest request = new MessagePageRequest(
				WinCRMApp.getAppContext(), null, null, 1, 1,
				memberId);
		request.sendRequest(true);
        request.send(true);

        // Set before the count request is sent, because the callback reads and writes this store.
        recordStore = new PreferenceStore(context, "ArticleRecodes");
        
        NoParamRequest noParamRequest = new NoParamRequest(WinCRMApp.getAppContext());
        noParamRequest.setListener(new BaseRequest.ProtocolListener() {

			@Override
			public void onProtocolResult(int id, ResponseParser result, String extra) {
				// A non-zero error code skips the whole comparison, so no counts are saved and no
				// event is posted.
				if (result.error == 0) {
					try {
						JSONObject obj = new JSONObject(result.content);
						
						boolean newMsgFlag = false;
						if (!obj.isNull("jmap")) {
							JSONObject itemObj = obj.getJSONObject("jmap");
							
							if (!itemObj.isNull("2")) {
								charmNum = itemObj.getString("2");
								// The stored value is null the first time, so any count that is
								// present counts as new; for example, stored "12" and received
								// "13" sets the flag.
								if (!charmNum.equals(recordStore.getString("charmNum", null))) {
									newMsgFlag = true;
								}
								// The count is saved whether or not it changed, so the next
								// broadcast compares against this response.
								recordStore.putString("charmNum", charmNum);
							}
							
							if (!itemObj.isNull("3")) {
								beautyNum = itemObj.getString("3");
								if (!beautyNum.equals(recordStore.getString("beautyNum", null))) {
									newMsgFlag = true;
								}
								recordStore.putString("beautyNum", beautyNum);
							}

							if (!itemObj.isNull("4")) {
								fashionNum = itemObj.getString("4");
								if (!fashionNum.equals(recordStore.getString("fashionNum", null))) {
									newMsgFlag = true;
								}
								recordStore.putString("fashionNum", fashionNum);
							}

							// Key "5" goes to spicyNum even though its block comes after key "4";
							// the preference names, not the key order, tie each count to its
							// stored value.
							if (!itemObj.isNull("5")) {
								spicyNum = itemObj.getString("5");
								if (!spicyNum.equals(recordStore.getString("spicyNum", null))) {
									newMsgFlag = true;
								}
								recordStore.putString("spicyNum", spicyNum);
							}
							
							if (newMsgFlag) {
								MsgCenter.post(MsgType.NEW_ARTICLE, true);
							}
						}
					} catch (JSONException e) {
						// A malformed body is only logged, and any counts saved before the
						// exception stay saved.
						Logger.timeTraceArgs(new String[]{e.getMessage()});
					}
				}
			}
        });
        noParamRequest.send(true);
	}
}
