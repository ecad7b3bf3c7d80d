/*
 * Drives a ticket grab from the UI. grabTicket checks the cached ticket config; for an active
 * ticket it shows a blocking progress dialog and calls orderTicket. orderTicket sends the order
 * request and, on success, shows a full-screen dialog whose pay button saves the order and opens
 * FC_IdRegisterActivity. The progress dialog is held in a static field so the order callback can
 * close it.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.ecommerce.seckkill.protol.SeckillApi.ResultCallback;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_IdRegisterActivity;

public class SeckillHelper {
	
	private static ProgressDialog progressDialog = null;
	
	private static void showProgress(Context context) {
		// Not cancelable, so it stays up until the order callback cancels it and clears the field.
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在下单，请稍候...");
		progressDialog.show();
    }
	
    /**
     * Looks up filmId among ticket ids in the config from ImageLoader.loadConfig. An
     * active ticket is ordered at once; otherwise the user sees the time left or an ended message.
     */
    public static void grabTicket(final Context context, final String filmId) {
		// A null filmId makes findTicket return null, which is reported as ended.
		SeckillTimeInfo ticket = ImageLoader.loadConfig(null).findTicket(filmId);
		if (ticket != null) {
			if (ticket.isActive()) {
				showProgress(context);

				orderTicket(ticket, context);
			} else {
				// Example: 125 000 ms to start gives 125 s, shown as 2分5秒. Zero or a negative
				// value counts as ended.
				long secondsToStart = ticket.getMillisToStart() / 1000;

				if (secondsToStart > 0) {
					long seconds = secondsToStart % 60;
					long minutes = secondsToStart / 60;
					ToastHelper.showMessage(context, "离抢票开始时间还有" + minutes + "分" + seconds + "秒！");
				}
				else
				{
					ToastHelper.showMessage(context, "抢票已经结束！");
				}
			}
		} else {
			ToastHelper.showMessage(context, "抢票已经结束！");
		}
	}
	
	@SuppressLint("NewApi")
	public static void orderTicket(final SeckillTimeInfo ticket,
			final Context context) {

		// The order starts in state "3" with id set to the film id; it is stored, in state "1",
		// only when the pay button is pressed.
		final OrderInfo order = new OrderInfo();			
		order.id = ticket.filmId;
		order.state = "3";
		ResultCallback listener = new ResultCallback() {

			@Override
			public void onResult(int code, Object result) {
				// The cast holds because requestOrder passes an OrderResponse on every path.
				OrderResponse response = (OrderResponse) result;

				// Closed before either branch so it goes away on both success and failure; the
				// null check covers calls made without showProgress.
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog = null;
				}

				if (response.success) {
					
					// houseName is static: TicketListResponse.parseJson writes it for each ticket
					// in turn, so after a parse it holds the last ticket's name, not necessarily
					// this ticket's.
					String houseName = SeckillTimeInfo.houseName;
					
					// The server's order number is kept in the local order so saveOrder and the
					// register screen can use it.
					order.orderNo653 = response.orderNo;				
					final Dialog dialog = new Dialog(context, R.style.FullScreenDialog);
					LayoutInflater inflater = LayoutInflater.from(context);
					View dlgView = inflater.inflate(R.layout.wincrm_dlg_cmmn_seckill_selector_layout, null);
					Button btn_gopay = (Button) dlgView.findViewById(R.id.btn_gopay);
					btn_gopay.setFocusable(true);
					TextView textView = (TextView)dlgView.findViewById(R.id.house_introduce);
					if (!TextUtils.isEmpty(houseName))
					{
						textView.setText(context.getResources().getString(R.string.sun100ps_seckillhouse)+ houseName + "。"+
						context.getResources().getString(R.string.sun100ps_seckillhouse));
					}
					btn_gopay.setOnClickListener(new View.OnClickListener() 
					{

						@Override
						public void onClick(View v) {
							// Closing the dialog any other way leaves the order unsaved.
							order.setState("1");
							OrderStore.saveOrder(order);
							Intent intent = new Intent();
							intent.putExtra("orderno", order.orderNo653);
							intent.setClass(context, FC_IdRegisterActivity.class);
							context.startActivity(intent);
							dialog.dismiss();
						}
					});

					dialog.setContentView(dlgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

					dialog.show();
				} else {
					ToastHelper.showMessage(context, "您所选的房源已售出或被锁定，请重新选择");
				}
			}
		};

		List<OrderInfo> orders = new ArrayList<OrderInfo>();

		SeckillApi.requestOrder(listener, ticket.filmId);

	}
}
