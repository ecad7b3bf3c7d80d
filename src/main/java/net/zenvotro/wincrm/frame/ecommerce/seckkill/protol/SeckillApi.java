/*
 * Sends the seckill requests through RequestManager and routes replies back. Commands 652
 * (tickets), 653 (order) and 654 (register) go through sendRequest, and 651 (areas) goes through
 * sendAreaRequest. Each call registers a ChannelListener under a fresh request id, then sends the
 * JSON body with the ChannelConfig token. The listener parses the reply into the given
 * BaseResponse, then, inside a ForegroundTask, runs app-wide updates and the caller's callback.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.WinCRMApp;

import org.json.JSONException;
import org.json.JSONObject;

public class SeckillApi {
	
	private static final String TAG = SeckillApi.class.getSimpleName();
	private static String getSessionId()
	{
		return ChannelConfig.getInstance(WinCRMApp.getAppContext()).getToken();
	}
	
	/**
	 * code is the reported request id when a reply arrives, or the command number otherwise.
	 * result is the BaseResponse subclass passed in, with success false on failure.
	 */
	public interface ResultCallback {
		public void onResult(int code, Object result);
	}

	private static void sendRequest(final int cmd, JSONObject jsonObject, final BaseResponse response, final ResultCallback callback) {
		Logger.debugObjects("Request Get:", cmd);
		RequestManager mgr = RequestManager.getInstance(WinCRMApp.getAppContext());
		// Without a manager, the callback gets the untouched response, whose success is still
		// false.
		if (mgr == null) {
			if (callback != null) {
				callback.onResult(cmd, response);
			}
			return;
		}

		int requestId = RequestManager.generateRequestId();
		mgr.registerListener(requestId, new ChannelListener() {
			@Override
			public void onResponse(final int reqId, int reason,
					ResponseParser responseParser, String url) {

				response.errorCode = responseParser.error;
				response.errorMessage = url;
				// Time sync and parsing run only on transport error 0; otherwise success stays
				// false and errorCode keeps the transport error.
				if (responseParser.error == 0) {
					response.syncServerTime(responseParser.content);
					response.parseResponse(responseParser.content);
				}
				if (response.success) {
					// When the reported id is 652, the raw reply text is cached under the current
					// city code via OrderStore.putTicketValue.
					if (reqId == 652) {
						OrderStore.putTicketValue(PreferenceStore.getCityCode(), responseParser.content);
					}
				}
				new ForegroundTask() {
					@Override
					public void onForeground() {
						if (response.success) {
							if (reqId == 652) {
								// The response is cast to TicketListResponse, so this branch
								// relies on the 652 reply being parsed into one.
								ImageLoader.setConfig((TicketListResponse) response);
								MsgCenter.post(MsgType.TICKET_FILM_UPDATED_652, response);
							}

						} 
						if (callback != null) {
							callback.onResult(reqId, response);
						}
					}
				}.start();
			}
		});

		try {
			mgr.sendRequest(requestId, cmd, getSessionId(), jsonObject.toString(), true);
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
			if (callback != null) {
				callback.onResult(cmd, response);
			}
		}

	}

	/**
	 * 拉取抢票信息
	 */
	public static void fetchTickets(final ResultCallback callback) {

		JSONObject jsonObject = new JSONObject();

		try {
			// If the put fails, the error is only logged and the request is still sent without
			// poi.
			jsonObject.put("poi", PreferenceStore.getCityCode());
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}

		final int cmd = 652;
		TicketListResponse reponse = new TicketListResponse();
		sendRequest(cmd, jsonObject, reponse, callback);
	}
	
	public static void requestOrder(final ResultCallback callback, String filmid) {
		
		JSONObject jsonObject = new JSONObject();
		final int cmd = 653;
		OrderResponse response = new OrderResponse();
		
		try {
			jsonObject.put("filmid", filmid);
			jsonObject.put("poi", PreferenceStore.getCityCode());	
			
			// sendRequest handles its own send failures, so this catch covers the JSON puts; the
			// callback then gets the empty response carrying the exception message.
			sendRequest(cmd, jsonObject, response, callback);
		} catch (Exception e) {			
			response.errorMessage = e.getMessage();
			if (callback != null) {
				callback.onResult(cmd, response);
			}
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	
	public static void requestRegister(final ResultCallback callback, String idcard, String orderno) {
		JSONObject jsonObject = new JSONObject();
		final int cmd = 654;
		StatusResponse response = new StatusResponse();
		
		try {
			jsonObject.put("idcard", idcard);
			jsonObject.put("orderno", orderno);
			jsonObject.put("poi", PreferenceStore.getCityCode());	
			
			sendRequest(cmd, jsonObject, response, callback);
		} catch (Exception e) {			
			response.errorMessage = e.getMessage();
			if (callback != null) {
				callback.onResult(cmd, response);
			}
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	
	/**
	 * Same flow as sendRequest, but for the area list and without server time sync or reply
	 * caching. On success with id 651, it hands the AreaResponse to ImageLoader.setItemConfig and
	 * posts CINEMA_UPDATED_651.
	 */
	private static void sendAreaRequest(final int cmd, JSONObject jsonObject, final BaseResponse response, final ResultCallback callback) {
		RequestManager mgr = RequestManager.getInstance(WinCRMApp.getAppContext());
		if (mgr == null) {
			if (callback != null) {
				callback.onResult(cmd, response);
			}
			return;
		}

		int requestId = RequestManager.generateRequestId();
		mgr.registerListener(requestId, new ChannelListener() {
			@Override
			public void onResponse(final int reqId, int reason, ResponseParser responseParser, String url) {

				response.errorCode = responseParser.error;
				response.errorMessage = url;
				if (responseParser.error == 0) {
					response.parseResponse(responseParser.content);
				}
				new ForegroundTask() {
					@Override
					public void onForeground() {
						if (response.success) {
							if (reqId == 651) {
								ImageLoader.setItemConfig((AreaResponse) response);
								MsgCenter.post(MsgType.CINEMA_UPDATED_651, response);
							}							
						} 
						
						if (callback != null) {
							callback.onResult(reqId, response);
						}
					}
				}.start();
			}
		});

		try {
			mgr.sendRequest(requestId, cmd, getSessionId(), jsonObject.toString(), true);
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
			if (callback != null) {
				callback.onResult(cmd, response);
			}
		}

	}

	/**
	 * 拉取地区信息
	 */
	public static void fetchAreas(final ResultCallback callback) {

		JSONObject jsonObject = new JSONObject();
		final int cmd = 651;
		AreaResponse response = new AreaResponse();
		
		sendAreaRequest(cmd, jsonObject, response, callback);

	}

}
