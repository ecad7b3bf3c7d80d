/*
 * Parses the ticket list reply into SeckillTimeInfo entries plus the booking limit and server
 * time, and looks tickets up by film id.
 */
package net.zenvotro.wincrm.frame.ecommerce.seckkill.protol;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketListResponse extends BaseResponse {

	/**
	 * Filled from "tickets". findTicket matches on filmId.
	 */
	public List<SeckillTimeInfo> tickets = new ArrayList<SeckillTimeInfo>(32);
	public String maximumBookNum;
	public long serverTime;
	
	/**
	 * Returns the first ticket whose filmId equals the argument, or null when nothing matches or
	 * the argument is null.
	 */
	public SeckillTimeInfo findTicket(String filmId) {
		if (filmId != null) {
			for (int i = 0; i < tickets.size(); i++) {
				if (tickets.get(i).filmId.equals(filmId)) {
					return tickets.get(i);
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	@Override
	protected void parseJson(JSONObject json) throws ParseException,
			JSONException {
				
		// Defaults to "10" when the key is absent.
		maximumBookNum = json.optString("maximumbooknum", "10");
		
		// serverTime gets epoch ms parsed from "yyyyMMdd HH:mm:ss" in the device's default time
		// zone, or 0 when the field is empty. A malformed value throws ParseException and fails
		// the whole parse.
		String timeStr = json.optString("servertime", "");
		if (timeStr != null && timeStr.trim().length() > 0) {
			serverTime = parseTime("yyyyMMdd HH:mm:ss", timeStr);
		} else {
			serverTime = 0;
		}
		
		tickets.clear();
		// Every ticket key is read with getString, so one missing key aborts the parse, leaving
		// the tickets read so far and success false.
		JSONArray ary = json.getJSONArray("tickets");
		for (int i = 0; i < ary.length(); i++) {
			SeckillTimeInfo ticket = new SeckillTimeInfo();
			JSONObject obj = ary.getJSONObject(i);
			
			SeckillTimeInfo.houseName = obj.getString("name");
			ticket.price = obj.getString("price");
			ticket.startTime = obj.getString("starttime");//start time
			ticket.endTime = obj.getString("endtime");//end time
			ticket.quantity = obj.getString("quantity");
			ticket.filmId = obj.getString("filmid");//film id
			ticket.imageUrl = obj.getString("img");
			ticket.homeName = obj.getString("homename");//house name
			ticket.area = obj.getString("area");//area
			ticket.orientation = obj.getString("orientation");//orientation
			ticket.perPrice = obj.getString("perprice");//per price
			ticket.treecode = obj.getString("treecode");//tree code
			ticket.apartment = obj.getString("apartment");//apartment
			
			tickets.add(ticket);
		}
	}

}
