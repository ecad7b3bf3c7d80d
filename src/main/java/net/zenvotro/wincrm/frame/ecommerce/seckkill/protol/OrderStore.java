/*
 * Persists orders in the private SharedPreferences file "order". The whole list is one JSON array
 * under "ticket.order", cached in a static list that getOrders, findOrder and saveOrder load on
 * first use, and rewritten in full after every change. Ticket values sit beside it under
 * "ticket.602" plus a caller's key; for example, key abc is stored as ticket.602abc.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.WinCRMApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderStore {
	
	private static final String TAG = OrderStore.class.getSimpleName();

	/**
	 * Null until first loaded; deleteOrder does nothing while it is null.
	 */
	private static List<OrderInfo> orders = null;
	
	public static String getTicketValue(String key) {
		return getPreference("ticket.602" + key, "");
	}
	
	public static void loadOrders() {
		// A fresh list replaces the cache. If a stored entry fails to parse, the list keeps the
		// entries read before the error.
		orders = new ArrayList<OrderInfo>();
		
		try {
			String orderText = getPreference("ticket.order", "[]");
			JSONArray jsonArray = new JSONArray(orderText);
			Logger.debugObjects(TAG, "load " + jsonArray.length() + " orders:" + orderText);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				OrderInfo orderInfo = new OrderInfo();
				orderInfo.fromJson(json);
				orders.add(orderInfo);
			}
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}
	
	public static void putTicketValue(String key, String value) {
		putPreference("ticket.602" + key, value);
	}

	public static void saveOrder(OrderInfo orderInfo) {
		if (orders == null) {
			loadOrders();
		}
		
		boolean found = false;
		// Finding the same object ends the search. An order with the same orderNo653 gets its
		// state copied and the loop goes on, so every such duplicate is updated. Only an order
		// matching neither way is appended.
		for (OrderInfo info: orders) {
			if (info == orderInfo) {
				Logger.debugObjects(TAG, "Order is the same: " + info + " == " +orderInfo);
				found = true;
				break;
			}
			if (info.orderNo653.equals(orderInfo.orderNo653)) {
				Logger.debugObjects(TAG, "Order is equals: " + info + " == " + orderInfo);
				info.setState(orderInfo.state);
				found = true;
			}
		}
		
		if (!found) {
			orders.add(orderInfo);
		}
		
		saveOrders();
	}
	
	private static String getPreference(String name, String defVal) {
		return preferences().getString(name, defVal);
	}
	
	public static List<OrderInfo> getOrders() {
		if (orders == null) {
			loadOrders();
		}
		Logger.debugObjects(TAG, "get " + orders.size() + " orders");
		return orders;
	}

	public static void deleteOrder(String orderNo) {
		if (orders != null) {
			Logger.debugObjects(TAG, "delete order: " + orderNo);
			// Removes only the first match; the break also stops the for-each right after the
			// removal.
			for (OrderInfo info: orders) {
				if (info.orderNo653.equals(orderNo)) {
					orders.remove(info);
					saveOrders();
					break;
				}
			}
		}
	}
	
	private static SharedPreferences preferences() {
		Context context = WinCRMApp.getAppContext();
		return context.getSharedPreferences(
				"order", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the cached object itself, so changes to it are written at the next saveOrders.
	 */
	public static OrderInfo findOrder(String orderNo) {
		List<OrderInfo> orders = getOrders();
		for (OrderInfo orderInfo: orders) {
			if (orderInfo.orderNo653.equals(orderNo)) {
				return orderInfo;
			}
		}
		return null;
	}

	private static void putPreference(String name, String value) {
		// commit writes synchronously before returning.
		preferences().edit().putString(name, value).commit();
	}
	
	private static void saveOrders() {
		try {
			JSONArray jsonArray = new JSONArray();
			for (OrderInfo info: orders) {
				jsonArray.put(info.toJson());
			}
			String text = jsonArray.toString();
			putPreference("ticket.order", jsonArray.toString());
			Logger.debugObjects(TAG, "save " + orders.size() + " orders: " + text);
		} catch (JSONException e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}
	}

}
