/*
 * Handles a broadcast, and for the member pre-order action shows a dialog about an appointment.
 * The message string under "key.msg" is parsed as JSON, and its "extras" object fills the name,
 * time and content fields. The dialog is inflated with the application context and shown through
 * DialogFactory, and its text views are then filled from those fields.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.zenvotro.component.widget.dialog.DialogFactory;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * BA Appoint Receiver<br>
 * 接收客户预约类型的消息，并弹出预约提示框<br>
 */
public class BaAppointReceiver extends BroadcastReceiver {
	private static final String TAG = BaAppointReceiver.class.getSimpleName();
	
	private String name; // 预约顾客的姓名
	private String time; // 预约时间
	private String content; // 预约内容
	
	/**
	 * Missing keys come back from optString as empty strings. A null message or an absent "extras"
	 * object returns early and leaves the fields as they were. A parse error is only logged.
	 */
	private void parseExtras(String content) {
		try {
			if (content == null) {
				return;
			}
			JSONObject object = new JSONObject(content).optJSONObject("extras");
			if (object == null) {
				return;
			}
	
			this.name = object.optString("name");
			this.time = object.optString("time");
			this.content = object.optString("content");
			
		} catch (JSONException e) {
			Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debugObjects(new Object[]{TAG, "BaAppointReceiver .........."}); 
		Logger.debugObjects(new Object[]{TAG, "BaAppointReceiver action====" + intent.getAction()});
		Logger.debugObjects(new Object[]{TAG, "BaAppointReceiver content=====" + intent.getStringExtra("key.msg")});
		
		String action = intent.getAction();
		// This local shadows the content field: the raw message is checked for emptiness below,
		// while the kind text uses the parsed field.
		String content = intent.getStringExtra("key.msg");
		
		this.parseExtras(content);
		
		// 如果接收的是客户预约类型的消息
		if (action.equals("net.zenvotro.action.ACTION_MEMBER_PREORDER")) {
			View appointDialogView = LayoutInflater.from(WinCRMApp.getAppContext()).inflate(R.layout.wincrm_wgt_ba_appoint_dialog_layout, null);
			
			Button appointConfirm = (Button) appointDialogView.findViewById(R.id.button1);
			// The dialog is shown before its text views are filled, and when the message is empty
			// it keeps the layout's own texts.
			DialogFactory.showViewDialog(WinCRMApp.getAppContext(), appointDialogView, appointConfirm);
			
			if (!TextUtils.isEmpty(content)) {
				// 预约顾客姓名
				TextView nameView = (TextView) appointDialogView.findViewById(R.id.appoint_username);
				
				// 预约时间
				TextView timeView = (TextView) appointDialogView.findViewById(R.id.appoint_time);
				
				// 预约项目种类
				TextView kindView = (TextView) appointDialogView.findViewById(R.id.appoint_kind);
				
				nameView.setText(this.name);
				timeView.setText(this.time);
				// The kind line joins a string resource and the parsed content with "-", so
				// content "facial" gives "<resource text>-facial".
				kindView.setText(WinCRMApp.getAppContext().getString(R.string.mmbr_loreal_ba_appoint_title) + "-" + this.content);
			}
		}
	}
}
