/*
 * Lists the rebate activity records of the logged-in user. onCreate inflates the layout, shows a
 * waiting dialog and sends an AttendFeedbackRequest keyed on the user's business license value. On
 * success the records go into feedbackList and are bound to a FeedbackAdapter on the main thread;
 * on an error a toast is shown. Clicking a row opens FC_AcvtFeedbackResultActivity with that
 * record under "item". Row icons cycle through four sets by position modulo 4, and each row's
 * status text comes from statusText.
 */
package net.zenvotro.wincrm.frame.membermgr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourcePageBase;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ExtendedRecord;
import net.zenvotro.component.protocol.p3xx.AttendFeedbackRequest;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.wincrm.R;

/**
 * @description 营销返利模块
 *
 */
public class FC_AcvtFeedbackView extends ResourcePageBase implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	/*********************************************************************************
	 *                                     控件
	 *********************************************************************************/
	/*** 根视图*/
	private View rootView;
	/*** 返利主页列表*/
	private ListView listView;
	
	/*********************************************************************************
	 *                                 属性、处理函数
	 *********************************************************************************/
	/*** 返利请求的返回数据*/
	private ArrayList<ExtendedRecord> feedbackList;
	/**
	 * Created only after a successful response; until then the list has no adapter and shows its
	 * empty view.
	 */
	private FeedbackAdapter adapter;

	/**
	 * @description 根据活动状态显示不同文字
	 * 
	 * @param status 活动状态
	 * @return String 当前状态的文字描述
	 */
	public static String statusText(String status) {
		// Defaults to the unknown text, so null or any value other than "0", "1" or "2" still
		// returns a label. Uses the application context, so it can be called statically from the
		// adapter.
		String text = AppContext.getContext().getString(R.string.acvt_feed_unkonw);

		if ("0".equals(status)) {
			text = AppContext.getContext().getString(R.string.acvt_feed_0);
		} else if ("1".equals(status)) {
			text = AppContext.getContext().getString(R.string.acvt_feed_1);
		} else if ("2".equals(status)) {
			text = AppContext.getContext().getString(R.string.acvt_feed_2);
		}

		return text;
	}

	/**
	 * @description 请求返利活动列表
	 */
	private void requestFeedbackList() {
	    // The request parameter is the current user's business license value.
	    String mobile = UserManager.getInstance(AppContext.getContext()).getCurrentUser().getBusinessLicense();
		final AttendFeedbackRequest request = new AttendFeedbackRequest(mobile);
		request.setListener(new BaseRequest.ProtocolListener() {
            @Override
			public void onProtocolResult(int error, final ResponseParser response, String originalData) {
				// Runs before any branch, so the loading indicator closes on success and on every
				// error.
				dismissLoading();
				//设置内容

				if (response.error == 0) {
					// Each successful response replaces feedbackList. The adapter is built from
					// that same list on the main thread, so click positions index into it
					// directly.
					feedbackList = request.getResult().records;
					ThreadUtils.postMain(new Runnable() {
						
						@Override
						public void run() {
							adapter = new FeedbackAdapter(feedbackList);
							listView.setAdapter(adapter);
						}
					});
					
				} else if (response.error == -1){
					ToastHelper.showMessage(hostActivity,
                            R.string.load_acvt_no_nw);
				} else {
					String info = ErrorCodes.getErrorMessage(response.error);
					ToastHelper.showMessage(hostActivity, info);
				}
			}
		});
		request.send(true);
	}
	
	/*********************************************************************************
	 *                                生命周期函数及UI响应函数
	 *********************************************************************************/
	@Override
	public void onCreate(Activity activity, Bundle data) {
		super.onCreate(activity, data);
		// Inflated without a parent; getContentView hands this root to the page base.
		rootView = inflater.inflate(R.layout.wincrm_acvt_sales_feedback_layout, null);
		// 标题栏
		titleBar = (TitleBarView) rootView.findViewById(R.id.title_bar);

		listView = (ListView) rootView.findViewById(R.id.listLV);
		// The empty view shows while there is no adapter or the record list is empty.
		listView.setEmptyView(rootView.findViewById(R.id.empty));
		listView.setOnItemClickListener(this);

		// showWaitingDialog runs before the request. dismissLoading runs both in the callback and in
		// onViewReady.
		showWaitingDialog();
		requestFeedbackList();
	}

	@Override
	public void onLoadFinished() {
		// nothing to do
	}

	@Override
	public View getContentView() {
		// Null until onCreate has run.
		return rootView;
	}

	@Override
	protected void onViewReady() {
		dismissLoading();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position maps straight into feedbackList because the adapter wraps that list with no
		// headers.
		ExtendedRecord item = feedbackList.get(position);
		Intent intent = new Intent(hostActivity, FC_AcvtFeedbackResultActivity.class);
		// The record travels as an extra and is read back with getSerializableExtra in
		// FC_AcvtFeedbackResultActivity.
		intent.putExtra("item", item);

		NaviEngine.doJumpForward(hostActivity, intent);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		 
		// Picks one of four background colors by position modulo 4; for example, position 5 gives
		// 1 and the second color.
		switch (position % 4) {
		
		case 0:
			view.setBackgroundColor(hostActivity.getResources().getColor(
					R.color.acvt_feedback_1_txt_color));
			break;
		case 1:
			view.setBackgroundColor(hostActivity.getResources().getColor(
					R.color.acvt_feedback_2_txt_color));
			break;
		case 2:
			view.setBackgroundColor(hostActivity.getResources().getColor(
					R.color.acvt_feedback_3_txt_color));
			break;
		case 3:
			view.setBackgroundColor(hostActivity.getResources().getColor(
					R.color.acvt_feedback_4_txt_color));
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// nothing to do
	}
	
	private class FeedbackAdapter extends BaseListAdapter<ExtendedRecord> {
		/**
		 * Shared by getView, createItemView and bindItem: getView sets it before calling either of
		 * the other two, so they must only be called from getView.
		 */
		private ViewHolder holder;
		public FeedbackAdapter(List<ExtendedRecord> items) {
			super(items);
		}
		
		/**
		 * @description 绑定数据项
		 * 
		 * @param postion int
		 */
		private void bindItem(int postion) {
			// Styling cycles by row position, not by the record's status; for example, row 6 gives
			// 2 and uses the arrow2 and status2 images. The text color is the same in all four
			// cases.
			switch (postion % 4) {
			case 0:
				holder.statusView.setTextColor(hostActivity.getResources().getColor(R.color.bg_button));
				holder.arrowView.setImageResource(R.drawable.wincrm_ic_acvt_feed_arrow0);
				Drawable drawable = hostActivity.getResources().
						getDrawable(R.drawable.wincrm_ic_acvt_feed_status0);
				// setCompoundDrawables draws using the drawable's own bounds, so they are set to
				// its minimum size first; without this the icon has empty bounds.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.statusView.setCompoundDrawables(drawable, null, null, null);
				break;
			case 1:
				holder.statusView.setTextColor(hostActivity.getResources().getColor(R.color.bg_button));
				holder.arrowView.setImageResource(R.drawable.wincrm_ic_acvt_feed_arrow1);
				drawable = hostActivity.getResources().getDrawable(R.drawable.wincrm_ic_acvt_feed_status1);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.statusView.setCompoundDrawables(drawable, null, null, null);
				break;
			case 2:
				holder.statusView.setTextColor(hostActivity.getResources().getColor(R.color.bg_button));
				holder.arrowView.setImageResource(R.drawable.wincrm_ic_acvt_feed_arrow2);
				drawable = hostActivity.getResources().getDrawable(R.drawable.wincrm_ic_acvt_feed_status2);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.statusView.setCompoundDrawables(drawable, null, null, null);
				break;
			case 3:
				holder.statusView.setTextColor(hostActivity.getResources().getColor(R.color.bg_button));
				holder.arrowView.setImageResource(R.drawable.wincrm_ic_acvt_feed_arrow3);
				drawable = hostActivity.getResources().getDrawable(R.drawable.wincrm_ic_acvt_feed_status3);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				holder.statusView.setCompoundDrawables(drawable, null, null, null);
				break;
			}
			holder.nameView.setText(items.get(postion).name);
			// The label comes from the record's status through statusText, independent of the icon
			// chosen above.
			holder.statusView.setText(statusText(items.get(postion).status));
		}

		private View createItemView() {
			// Fills the holder already created by getView and stores it as the row's tag for
			// reuse.
			View row = inflater.inflate(R.layout.wincrm_item_sales_acvt_feedback_layout, null);
			holder.nameView = (TextView) row.findViewById(R.id.acvt_name_titleTV);
			holder.statusView = (TextView) row.findViewById(R.id.statusTV);
			holder.arrowView = (ImageView) row.findViewById(R.id.arrowsIV);
			row.setTag(holder);
			return row;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = null;
			// A recycled row brings back its tagged holder. A new row gets a fresh holder before
			// createItemView, which needs it to exist.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = createItemView();
			}
			bindItem(position);
			return convertView;
		}

		/**
		 * Caches the three child views of a row so recycled rows skip findViewById.
		 */
		class ViewHolder {
			/*** item 活动名称*/
			private TextView nameView;
			/*** item 活动状态*/
			private TextView statusView;
			/*** item 箭头*/
			private ImageView arrowView;
		}
	}
}
