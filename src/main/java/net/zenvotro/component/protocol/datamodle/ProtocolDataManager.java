/*
 * Process-wide singleton that sends the component's protocol requests and fans each result out to
 * registered DataListeners through notifyListeners, passing the request's id as the action.
 * Listeners are held by weak reference, so one that nothing else keeps alive silently stops being
 * called. Several callbacks update CartCache before notifying, so listeners reading the cache see
 * the new data. It also offers date sorting and grouping helpers and sets or cancels repeating
 * alarms per receiver class. The shared context is captured the first time getInstance runs.
 */
package net.zenvotro.component.protocol.datamodle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.R;
import net.zenvotro.component.protocol.award.ScheduleQuery;
import net.zenvotro.component.protocol.business.BaidPageRequest;
import net.zenvotro.component.protocol.business.BaidUsernameRequest;
import net.zenvotro.component.protocol.business.CommentRequest;
import net.zenvotro.component.protocol.business.CustomerPageRequest;
import net.zenvotro.component.protocol.business.CustomerRemarkRequest;
import net.zenvotro.component.protocol.business.CustomerRequest;
import net.zenvotro.component.protocol.business.CustomerTagsRequest;
import net.zenvotro.component.protocol.business.WorkScheduleRequest;
import net.zenvotro.component.protocol.p3xx.OperationMessageRequest;
import net.zenvotro.component.protocol.p3xx.ReservationListRequest;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.account.WinAccountManager;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest;
import net.zenvotro.winbase.errors.messages.ErrorCodes;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolDataManager {
	
	/**
	 * action is the id the request reported back; state is a ResponseParser, a ShopGroup, a
	 * ResultStatus, a customer list, a RecordList or null, depending on which request finished.
	 */
	public interface DataListener {
		void onDataChanged(int action, Object state);
	}
	
	private static final String TAG = ProtocolDataManager.class.getSimpleName();
	
	private static ProtocolDataManager mInstance = null;
	/**
	 * Entries whose listener has been collected are not pruned automatically; notifyListeners just
	 * skips them.
	 */
	private List<WeakReference<DataListener>> listeners = new ArrayList<WeakReference<DataListener>>();
	/**
	 * Static and set only on the first getInstance call, from the application context.
	 */
	private static Context mContext;
	
	private ProtocolDataManager() {
		
	}
	
	/**
	 * Synchronized so concurrent first calls create just one instance.
	 */
	public static synchronized ProtocolDataManager getInstance() {
		if (mInstance == null) {
			mInstance = new ProtocolDataManager();
			mContext = AppContext.getContext();
		}
		return mInstance;
	}
	
	/**
	 * Compares by identity, not equals, against each entry's current referent.
	 */
	private boolean containsListener(DataListener dataListener) {
		boolean con = false;
		for (int i = 0; i < listeners.size();i++) {
			DataListener listener = listeners.get(i).get();
			if (listener == dataListener) {
				con = true;
				break;
			}
		}
		
		return con;
	}

	/**
	 * Groups customers under sorted tags. In birthday mode the tag is this year's date of the
	 * birthday. Otherwise the tag is the return-visit time. Each group is a SparseArray holding
	 * the tag and its customers.
	 */
	public ArrayList<SparseArray<Object>> groupCustomers(List<CustomerInfo2> customers, boolean byBirthday) {
		// Distinct tags in first-seen order; sorting happens afterwards.
		List<String> tags = new ArrayList<String>();
		
		if (byBirthday) {
			String nowDate = TimeUtils.getCurrentDate();
			for (CustomerInfo2 customer : customers) {
				if (TextUtils.isEmpty(customer.getBirthday())) {
					continue;
				}
	    	    
				// Joins the first four characters of today's date with characters 4 to 9 of the
				// birthday, so the birthday must be at least 10 characters long or substring
				// throws. The result is also stored as the customer's extra note, which the second
				// pass matches against.
				String realDate = nowDate.substring(0,4) + customer.getBirthday().substring(4,10);
	    	    customer.setExtraNote(realDate);
	    	    if (!tags.contains(realDate)) {
	    	    	tags.add(realDate);
	    	    }
			}
		} else {
			for (CustomerInfo2 customer : customers) {
				// 如果为空，跳过
				if (customer.getReturnVisit() == null || TextUtils.isEmpty(customer.getReturnVisit().getTime())) {
					continue;
				}
				
				String tag = customer.getReturnVisit().getTime();
				if (!tags.contains(tag)) {
					tags.add(tag);
				}
			}
		}
		
		// sortDates orders tags newest first and drops any more than a day in the past, so
		// birthdays already gone this year and old return visits get no group. It returns null
		// when a tag fails to parse, which yields an empty result. The returned strings come from
		// TimeUtils.formatDate, so a tag only collects customers if formatting reproduces its
		// original text.
		List<String> sortedTags = sortDates(tags, false);
		ArrayList<SparseArray<Object>> result = new ArrayList<SparseArray<Object>>();
		if (sortedTags != null) {
			for (String tag : sortedTags) {
				ArrayList<CustomerInfo2> tagCustomers = new ArrayList<CustomerInfo2>();
				
				if (byBirthday) {
					for (CustomerInfo2 customer : customers) {
						if (customer.getExtraNote() == null) {
							continue;
						}
						
			    	    if (customer.getExtraNote().equalsIgnoreCase(tag)) {
			    	    	tagCustomers.add(customer);
			    	    }
					}
				} else {
					for (CustomerInfo2 customer : customers) {
						if (customer.getReturnVisit() == null) {
							continue;
						}
						
						if (customer.getReturnVisit().getTime() == null) {
							continue;
						}
						
						if (customer.getReturnVisit().getTime().equalsIgnoreCase(tag)) {
							tagCustomers.add(customer);
						}
					}
				}
				
				SparseArray<Object> wrapper = new SparseArray<Object>();
				// Callers must read the tag and its customer list back with these same two keys.
				wrapper.put(6440, tag);
				wrapper.put(6456, tagCustomers);
				
				result.add(wrapper);
			}
		}
		
		return result;
	}
	
	/**
	 * Parses, optionally filters, sorts and reformats date strings. When keepPast is false, it drops
	 * dates whose time plus 24 hours (86,400,000 ms) is already past. Duplicates are kept. Empty
	 * input gives an empty list. Any exception makes the whole result null.
	 */
	public List<String> filterAndSortDates(List<String> originTimes, boolean asc, boolean keepPast) {
		List<String> result = new ArrayList<String>();
		try {
			List<String> newDates = new ArrayList<String>();
			if (keepPast) {
				for (String x : originTimes) {
					newDates.add(x);
				}
			} else {
				for (String x : originTimes) {
					long l = TimeUtils.parseDate(x).getTime();
					// The comparison is strict, so a date exactly one day old is still kept.
					if (l + 24*60*60*1000 < System.currentTimeMillis()) {
						continue;
					}
					newDates.add(x);
				}
			}
			
			// Each kept string is parsed again here, so with keepPast true an unparseable entry
			// still fails the whole call.
			long[] dates = new long[newDates.size()];
	    	int i = 0; 
	    	for (String x : newDates) {
	    		dates[i] = TimeUtils.parseDate(x).getTime();
	    		i++;
	    	}
			
			// 按时间升序交换排序
			int N = dates.length;
			// Trace with [3, 1, 2]: h=0 swaps 3 and 1 giving [1, 3, 2], then 1 against 2 stays;
			// h=1 swaps 3 and 2 giving [1, 2, 3]. Equal times are never swapped, so duplicates
			// stay side by side.
			for (int h = 0; h < N-1; h++) {
				for (int k = h+1; k < N; k++) {
				  if (dates[h] > dates[k]) {
					  long tmp = dates[h];
					  dates[h] = dates[k];
					  dates[k] = tmp;
				  }
				}
			}
			
			// Output strings are re-rendered from the parsed times, not copied from the input.
			if (asc) {
				for(int n = 0; n < dates.length; n++) {
					result.add(TimeUtils.formatDate(dates[n]));
				}
			} else {
				for(int n = dates.length - 1; n >= 0; n--) {
					result.add(TimeUtils.formatDate(dates[n]));
				}
			}
		} catch (Exception e) {
			result = null;
			Logger.timeTraceArgs(new String[] {TAG ,e.getMessage()});
		}
		
		return result;
	}
	
	/**
	 * Calls listeners in registration order on whichever thread invokes this, skipping collected
	 * references; synchronized on the manager instance.
	 */
	public synchronized void notifyListeners(int action, Object state) {
		for (int i = 0; i < listeners.size();i++) {
			DataListener listener = listeners.get(i).get();
			if (listener != null) {
				listener.onDataChanged(action, state);
			}
		}
	}
	
	/**
     * 请求工作日程
     */
    public void requestSchedules(final int startId , final String beginDate, final String endDate) {
    	String accountId = WinAccountManager.getInstance(mContext).getBaid(null);
    	WorkScheduleRequest request = new WorkScheduleRequest(mContext, accountId, null);
		// A negative startId, as requestAllSchedules passes, leaves the type unset; empty dates
		// likewise leave their fields unset.
		if (startId >= 0) {
			request.setType(String.valueOf(startId));
		}
		// beginDate goes to the request's work date and endDate to its work time field.
		if (!TextUtils.isEmpty(beginDate)) {
			request.setWorkDate(beginDate);
		}
		if (!TextUtils.isEmpty(endDate)) {
			request.setWorkTime(endDate);
		}
		
		request.setListener(new BaseRequest.ProtocolListener() {
			@Override
			public void onProtocolResult(final int id,
					ResponseParser response,
					String ext) {
				if (response.error == 0) {
					List<Reservation> reservations = new ArrayList<Reservation>();
					try {
						JSONObject resp = new JSONObject(response.content);
						if (resp.has("ba_array")) {
							JSONArray barray = resp.getJSONArray("ba_array");
							// Only the first element of ba_array is read; an empty array throws
							// here, the catch logs it and the cache is left unchanged.
							JSONObject one = barray.getJSONObject(0);
							if (one != null && one.has("schedules")) {
								JSONArray schs = one.getJSONArray("schedules");
								int size = schs.length();
								for (int i = 0; i < size; i++) {
									reservations.add(new Reservation(schs.getString(i)));
								}
								
								// Reservations reach CartCache only when the whole schedules array
								// parsed; a bad element skips the cache update.
								CartCache.getInstance().addItems(reservations);
							}
						}
					} catch (Exception e) {
						Logger.timeTraceArgs(new String[] {TAG ,e.getMessage()});
					}
				}
				
				// Listeners get the raw response for both success and error codes, after any cache
				// update above.
				notifyListeners(id, response);
			}
			
		});
		
		request.send(true);
    }
    
    public void requestActivityInfo(final int pageSize, final String selfBaid, final String count, final String state, final String pageIndex) {
    	final ReservationListRequest request = new ReservationListRequest(pageSize, selfBaid, count, state, pageIndex, "");
    	request.setListener(new BaseRequest.ProtocolListener() {

			@Override
			public void onProtocolResult(int requestId,
					ResponseParser response,
					String ext) {
				// Only codes 0 and 38001 reach listeners; -1 and other errors show a toast and
				// notify nobody.
				switch (response.error) {
				case -1:
					ToastHelper.showMessage(mContext, R.string.load_acvt_no_nw);
					break;
				case 0:
				case 38001:
					ShopGroup items = request.getResult();
					// 有选中项时通知结果，否则通知空
					if (items.selected) {
						notifyListeners(requestId, items);
					} 
					else {
						notifyListeners(requestId, null);
					}
					
					break;
				default:
					// The toast is shown only when ErrorCodes maps the code to a non-empty
					// message.
					String errMsg = ErrorCodes.getErrorMessage(response.error);
					if (!TextUtils.isEmpty(errMsg)) {
						ToastHelper.showMessage(mContext, errMsg);
					}
					break;
				}
			}
		});
    	request.send(true);
    }
    
    /***
     * 设置重复触发的闹钟
     * @param start 首次触发时间（毫秒）
     * @param interval 间隔多长时间（毫秒）
     * @param receiver 接收者类
     */
	public void scheduleAlarm(long start, long interval, Class<?> receiver) {
		// RTC_WAKEUP takes start as wall-clock milliseconds and wakes the device when the alarm
		// fires.
		AlarmManager mgr = (AlarmManager)AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(AppContext.getContext(), receiver);
		// Request code 0 with FLAG_UPDATE_CURRENT gives one PendingIntent per receiver class, so a
		// second call for the same class replaces the earlier alarm rather than adding another.
		PendingIntent sender = PendingIntent.getBroadcast(AppContext.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.setRepeating(AlarmManager.RTC_WAKEUP, start, interval, sender);
	}
	
	/**
	 * 取消闹钟
	 * @param receiver 接收者类
	 */
	public void cancelAlarm(Class<?> receiver) {
		AlarmManager mgr = (AlarmManager)AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(AppContext.getContext(), receiver);
		// Built exactly as in scheduleAlarm so AlarmManager matches it to the alarm set there.
		PendingIntent sender = PendingIntent.getBroadcast(AppContext.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.cancel(sender);
	}
	
	public void requestProfile(final String counterId) {
		CustomerRequest request = new CustomerRequest(mContext, counterId);
		request.setListener(new BaseRequest.ProtocolListener() {
			@Override
			public void onProtocolResult(int id,
					ResponseParser response,
					String ext) {
				notifyListeners(id, response);
			}
		});
		request.send(true);
	}
	
	public void requestOrderStatus(final String mBadesc, final String mUserId,final int operState,final String remark) {
		OperationMessageRequest request = new OperationMessageRequest(mContext, mUserId, mBadesc, remark, operState, "");
		request.setListener(new BaseRequest.ProtocolListener() {

			@Override
			public void onProtocolResult(int requestId,
					ResponseParser response,
					String ext) {
				Logger.debugObjects(new Object[]{TAG,"response.mError==========="+response.error});
				Logger.debugObjects(new Object[]{TAG,"response.mContent==========="+response.content});
				// Listeners always receive a ResultStatus: parsed from the body on success, or
				// empty apart from the error code on failure.
				ResultStatus status = null;
				if (response.error == 0) {
					status = new ResultStatus(response.content);
				} else {
					status = new ResultStatus();
					status.setCode(response.error);
				}
				
				notifyListeners(requestId, status);
			}
		});
		
		request.send(true);
	}
	
	public void requestCustomerUpdate(final String operState, final String customerId, final String flagContent, final String flagTime, final String tag) {
		CommentRequest request = new CommentRequest(mContext, tag, operState, customerId, flagContent, flagTime);
		request.setListener(new BaseRequest.ProtocolListener() {
			@Override
			public void onProtocolResult(int id,
					ResponseParser response,
					String ext) {
				notifyListeners(id, response);
			}
		});
		request.send(true);

	}
	
	public void requestCustomers(String beginDate, String name, String endDate, String beginTime, String endTime, String days, int oper) {
		// Same as requestScheduleUpdate with a null id list; oper chooses how the cache is
		// updated.
		requestScheduleUpdate(beginDate, name, null, endDate, beginTime, endTime, days, oper);
	}
	
	public void requestAssignCustomers(String info, String type, List<String> customerIds) {
		// The stat event is recorded before sending, whether or not the request succeeds.
		WinStatUtils.addEvent(mContext, "FC_BA_2502", null);
		CustomerTagsRequest request = new CustomerTagsRequest(mContext, info, type, customerIds);
		request.setListener(new BaseRequest.ProtocolListener() {
			@Override
			public void onProtocolResult(int id,
					ResponseParser response,
					String ext) {
				notifyListeners(id, response);
			}
		});
		request.send(true);
	}
	
	public void requestScheduleUpdate(final String beginDate, final String name, List<String> ids, String endDate, String beginTime, String endTime, String days, final int oper) {
		
		String baid = WinAccountManager.getInstance(mContext).getBaid(null);
		
		// oper is sent as its decimal string and also decides the cache update in the callback.
		final ScheduleQuery query = new ScheduleQuery(mContext, baid, beginDate, endDate, beginTime, endTime, days, String.valueOf(oper), name, ids);
		
		query.setListener(new BaseRequest.ProtocolListener() {
			@Override
			public void onProtocolResult(int id,
					ResponseParser response,
					String ext) {
				if (response.error == 0) {
					ScheduleRecordList recordList = new ScheduleRecordList(response.content);
					// On success, oper 0 adds records not already cached, 1 replaces the cached
					// items under the first record date, 2 removes items matching the name
					// argument, and 3 deselects the names listed under NoscheduleId; other values
					// change nothing.
					switch (oper) {
						case 0:
							CartCache.getInstance().addUniqueItems(recordList.getRecords());
							break;
						case 1:
							String firstDate = recordList.getFirstDate();
							CartCache.getInstance().replaceItemsByName(firstDate, recordList.getRecords());
							break;
						case 2:
							CartCache.getInstance().removeItemsByName(name);
							break;
						case 3:
							try {
								JSONObject data = new JSONObject(response.content);
								// A missing NoscheduleId key throws; the cache is then left
								// unchanged, but listeners are still notified below.
								JSONArray list = data.getJSONArray("NoscheduleId");
								int size = list.length();
								List<String> failes = new ArrayList<String>();
								for (int i = 0;i < size; i++) {
									failes.add(list.optString(i));
								}
								
								CartCache.getInstance().deselectNames(failes);
							} catch (JSONException e) {
								Logger.timeTraceArgs(new String[] {TAG ,e.getMessage()});
							}
						// Case 3 falls through here, which only breaks.
						default:
							break;
					}
				}
				// Reached for every response, including errors, which skip the cache step.
				notifyListeners(id, response);
			}
		});
		query.send(true);
	}
	
	public void requestRemoveSchedules(List<String> ids)
	{
		// oper 3 with only the ids set; the callback deselects the ids the server reports in
		// NoscheduleId.
		requestScheduleUpdate(null, null, ids, null, null, null, null, 3);
	}
	
	public void addListener(DataListener listener) {
		// Registering the same listener twice has no effect.
		if (!containsListener(listener)) {
			listeners.add(new WeakReference<DataListener>(listener));
		}
	}
	
	public List<String> sortDates(List<String> originTimes, boolean asc) {
		// Never keeps past dates; asc false gives newest first.
		return filterAndSortDates(originTimes, asc, false);
	}

	/***
     * 取得顾客列表
     */
	public void requestCustomerList() {
		String accountId = WinAccountManager.getInstance(mContext).getBaid(null);
		// The request carries both the account id and the current account name.
		String nickId = WinAccountManager.getInstance(mContext).getCurrentAccountName();
		BaidUsernameRequest request = new BaidUsernameRequest(mContext, accountId, nickId);
		request.setListener(new BaseRequest.ProtocolListener() {
			
			@Override
			public void onProtocolResult(int id,
					ResponseParser response,
					String ext) {
				// On success the parsed list, null when the response had no customers, goes both
				// into CartCache and to listeners; errors send null without touching the cache.
				if (response.error == 0) {
					CustomerList list = new CustomerList(response.content);
					List<CustomerInfo2> cins = list.getCustomers();
					CartCache.getInstance().setCustomers(cins);
					notifyListeners(id, cins);
				} else {
					notifyListeners(id, null);
				}
			}
		});
		
		request.send(true);
    }
	
	public void requestCustomerQuery(String pageNo, String pageSize , String remark) {
		BaidPageRequest request = new BaidPageRequest(mContext, pageNo, pageSize, remark);
		request.setListener(new BaseRequest.ProtocolListener() {
			
			@Override
			public void onProtocolResult(int requestId,
					ResponseParser response,
					String ext) {
				notifyListeners(requestId, response);
			}
		});
		request.send(true);
    }
	
	public void removeListener(DataListener listener) {
		WeakReference<DataListener> toRemove = null;
		// Keeps the last match; addListener prevents duplicates, so there is at most one. Passing
		// null matches an entry whose listener was collected.
		for (int i = 0; i < listeners.size();i++) {
			DataListener referent = listeners.get(i).get();
			if (referent == listener) {
				toRemove = listeners.get(i);
			}
		}
		
		if (toRemove != null) {
			listeners.remove(toRemove);
		}
	}
	
	public void requestAllSchedules()
	{
		requestSchedules(-1, null, null);
	}
	
	public void requestCustomerStatus(String cusId, String cusNote, String cusRemark) {
		CustomerRemarkRequest request = new CustomerRemarkRequest(mContext, cusId, WinAccountManager.getInstance(mContext).getBaid(null), cusNote, cusRemark);
		request.setListener(new BaseRequest.ProtocolListener() {
			
			@Override
			public void onProtocolResult(int requestId,
					ResponseParser response,
					String ext) {
				notifyListeners(requestId, response);
			}
		});
		request.send(true);
	}

	/***
     * 以默认参数请求第一页列表
     */
    public synchronized void requestDefaultSchedules() {
    	WinAccountManager am = WinAccountManager.getInstance(mContext);
    	String accountId = am.getBaid(null);
    	// First page with page size 0, count and state "1", and page index "0", for the current
    	// account.
    	requestActivityInfo(0,accountId, "1", "1", String.valueOf(0));
    }
    
	public void requestDetailInfo(String cusId, String numStart, String num) {
		CustomerPageRequest request = new CustomerPageRequest(mContext, cusId, numStart, num);
		request.setListener(new BaseRequest.ProtocolListener() {
			
			@Override
			public void onProtocolResult(int id,
					ResponseParser response,
					String ext) {
				// Listeners get a RecordList parsed from the body on success and null on any
				// error.
				if (response.error == 0) {
					notifyListeners(id, new RecordList(response.content));
				} else {
					notifyListeners(id, null);
				}
			}
		});
		request.send(true);
	}

}
