/*
 * Holds a time string and an items string, built empty or from a JSON object. Equality and hashing
 * rest on time alone, ignoring items.
 */
package net.zenvotro.component.protocol.datamodle;

import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class ScheduleItems {
	private final static String TAG = ScheduleItems.class.getSimpleName();
	public String time;
	public String items;
	
	public ScheduleItems() {
		
	}
	
	public ScheduleItems(String content ) {
		try
		{
			JSONObject obj = new JSONObject(content);
			// isNull is true for both a missing key and an explicit JSON null, so either leaves
			// the field null instead of storing the text null.
			if (!obj.isNull("time"))
			{
				this.setTime(obj.getString("time"));
			}
			if (!obj.isNull("items"))
			{
				this.setItems(obj.getString("items"));
			}
		}
		catch (JSONException e)
		{
			Logger.timeTraceArgs(new String[] {TAG,e.getMessage()});
		}
	}
	
	public String getTime() {
		return time;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public String getItems() {
		return items;
	}
	
	public void setItems(String items) {
		this.items = items;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		
		if (!(o instanceof ScheduleItems)) {
			return false;
		}
		
		// Two null times are equal; otherwise times such as AM and am compare equal, whatever
		// items hold.
		return this.time == null ? ((ScheduleItems)o).getTime() == null : this.time.equalsIgnoreCase(((ScheduleItems)o).getTime());
	}
	
	@Override
	public int hashCode() {
		return time == null ? 24 : time.hashCode();
	}
}
