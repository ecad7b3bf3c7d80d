/*
 * Parses a JSON response into Reservation records, one per element of the "records" array. Counter
 * names are looked up in the configuration held by CartCache, matching counter ids without regard
 * to case. Any exception, whether from JSON or from string slicing, is logged and stops parsing,
 * keeping the records already added.
 */
package net.zenvotro.component.protocol.datamodle;

import android.text.TextUtils;

import net.zenvotro.component.protocol.AgentList.Counter;
import net.zenvotro.winbase.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleRecordList {

	private static final String TAG = ScheduleRecordList.class.getSimpleName();

	public List<Reservation> records;

	public ScheduleRecordList(String result){
		if(records==null){
			records = new ArrayList<Reservation>();
		}
		records.clear();
		try {
			// 解析返回的json数据
			JSONObject jsonRes = new JSONObject(result);
			// The array is read only when the key is present, not null, and its text is non-empty.
			if (!jsonRes.isNull("records") && !TextUtils.isEmpty(jsonRes.getString("records"))) {
				JSONArray recordsArray = jsonRes.getJSONArray("records");
				JSONObject jsonArrayObject;
				Reservation record;
				int size = recordsArray.length();
				for (int i = 0; i < size; i++) {
					jsonArrayObject = recordsArray.getJSONObject(i);
					record = new Reservation();
					if (!jsonArrayObject.isNull("counterID")){
						String counterId = jsonArrayObject.getString("counterID");
						record.setCounterId(counterId);
						Employee config = CartCache.getInstance().getConfig();
						if(config != null){
							// Every counter is checked, so when several share an id the last
							// match's name is kept. A null config leaves the name unset.
							for(Counter counter : config.getCounters()){
								if(counterId.equalsIgnoreCase(counter.getCounterId())){
									record.setCounterName(counter.getCounterName());
								}
							}
						}
					}
					if (!jsonArrayObject.isNull("scheduleID")){
						record.setScheduleId(jsonArrayObject.getString("scheduleID"));
					}
					if (!jsonArrayObject.isNull("reserveID")){
						record.setReserveId(jsonArrayObject.getString("reserveID"));
					}
					if (!jsonArrayObject.isNull("delflag")){
						record.setDelFlag(jsonArrayObject.getString("delflag"));
					}
					if (!jsonArrayObject.isNull("start") && !jsonArrayObject.isNull("end")){
						String start = jsonArrayObject.getString("start");
						String end = jsonArrayObject.getString("end");
						// Both timestamps are sliced by position. Characters 0 to 9 of start
						// become the date, and characters 11 to 12 of start and end are joined
						// into the time, so hours 09 and 10 give "09-10". A timestamp shorter than
						// 13 characters throws and ends parsing.
						record.setDate(start.substring(0,10));
						record.setTime(start.substring(11, 13) + "-" + end.substring(11, 13));
					}
					records.add(record);
				}
			}

		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
		}

	}

	public List<Reservation> getRecords() {
		return records;
	}

	/**
	 * Returns the date of the first record, or an empty string when there are none.
	 */
	public String getFirstDate(){
		if(records!=null && records.size()>0){
			return records.get(0).getDate();
		}else{
			return "";
		}
	}

}
