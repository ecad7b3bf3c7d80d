/*
 * Holds one scheduled action read from a JSON object: when it fires, how often, which page it
 * opens and its extra parameters. parse copies whatever keys are present, then derives an absolute
 * start timestamp and a content hash; the pageType tests classify the action afterwards. priority,
 * expireDate, replace, actionDate, rowId and executeFlag are not touched by parse.
 */
package net.zenvotro.winbase.navi.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONObject;

public class ActionModel extends TypedBase {
	private static final String TAG = ActionModel.class.getSimpleName();

	public String actionId = "0"; // 激活ID
	public long delay; // 延时时间

	public long timestamp; // 激活逻辑起始时间(ms)
	public String startTime = null; // 特定时间点
	public long period; // 执行周期
	public HashMap<String, String> extras = new HashMap<String, String>(); // 参数信息
	public String extrasJson = ""; // 参数Json

	public int executeFlag = 0; // 执行标志
	public String msg; // 消息底的信息
	public String page = "0"; // 打开界面
	public String pageType = "";// 打开界面类型
	public long rowId = 0;
	public String contentHash = null;
	public int priority;
	public String expireDate;
	public String replace;
	public String actionDate;
	

	public void parse(String jsonString) {
		try {
			JSONObject model = new JSONObject(jsonString);
			if (model.has("type")) {
				this.type = model.getInt("type");
			}
			if (model.has("actionid")) {
				this.actionId = model.getString("actionid");
			}
			if (model.has("delay")) {
				this.delay = model.getLong("delay");
			}
			if (model.has("starttime")) {
				this.startTime = model.optString("starttime");
			}
			// A present but empty period leaves period at 0 instead of reaching getLong.
			if (model.has("period")
					&& !TextUtils.isEmpty(model.getString("period"))) {
				this.period = model.getLong("period");
			}
			// extras must be a JSON object; anything else makes getJSONObject throw, and then msg,
			// page, pageType, timestamp and contentHash are never set.
			if (model.has("extras")
					&& !TextUtils.isEmpty(model.getString("extras"))) {
				JSONObject extrasJsonObject = model.getJSONObject("extras");
				this.extrasJson = extrasJsonObject.toString();
				Iterator extra = extrasJsonObject.keys();
				while (extra.hasNext()) {
					String name = (String) extra.next();
					String value = extrasJsonObject.getString(name);
					extras.put(name, value);
				}
			}
			if (model.has("msg")) {
				this.msg = model.getString("msg");
			}
			if (model.has("page")) {
				this.page = model.getString("page");
			}
			this.pageType = model.optString("pagetype", "");

			// delay is in seconds and counts from parse time: delay 30 gives timestamp = now +
			// 30000 ms.
			this.timestamp = System.currentTimeMillis() + this.delay * 1000;
			// The hash is computed from the raw jsonString text as received, not from the parsed
			// fields.
			this.contentHash = BaseRequest.md5(jsonString);
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

	/**
	 * pageType is "" when the key is absent, so such an action is none of invalid, normal or
	 * special.
	 */
	public boolean isInvalid() {
		return "-1".equals(pageType);
	}

	public boolean isNormal() {
		return "0".equals(pageType);
	}

	public boolean isSpecial() {
		return "2".equals(pageType);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("actionId:" + actionId + "\r\n");
		sb.append("delay" + delay + "\r\n");
		sb.append("starttime" + startTime + "\r\n");
		sb.append("period" + period + "\r\n");
		sb.append("extras:" + extrasJson + "\r\n");

		sb.append("exe" + executeFlag + "\r\n");
		sb.append("msg" + msg + "\r\n");
		sb.append("page" + page + "\r\n");
		sb.append("pageType" + pageType + "\r\n");
		sb.append("priority" + priority + "\r\n");
		sb.append("expireDate" + expireDate + "\r\n");
		sb.append("replace" + replace + "\r\n");
		sb.append("actionDate" + actionDate + "\r\n");

		sb.append("timestamp" + timestamp + "\r\n");
		sb.append("rowid" + rowId + "\r\n");
		sb.append("hashcode" + contentHash + "\r\n");

		return sb.toString();
	}
}
