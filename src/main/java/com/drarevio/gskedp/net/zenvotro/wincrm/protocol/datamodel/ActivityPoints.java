/*
 * Parses a JSON response into two point totals and a list of ProdDetail activities, each built
 * from an "actlist" element's "name" and "activitiesid" values. The constructor does all the
 * parsing, and the getters only return what it stored.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProdDetail;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPoints {

	private String monthPointNum;// 本月积分
	private String validPointNum;// 有效积分

	private List<ProdDetail> actList;

	/**
	 * If the response is not valid JSON, the exception is logged and every field stays null, so
	 * getActList can return null. Otherwise a missing key gives an empty string and a missing
	 * "actlist" gives an empty list.
	 */
	public ActivityPoints(String response) {

		try {
			JSONObject o = new JSONObject(response);

			this.monthPointNum = o.optString("monthpointnum");
			this.validPointNum = o.optString("validpointnum");

			JSONArray actList = o.optJSONArray("actlist");
			this.actList = new ArrayList<ProdDetail>();

			if (null != actList) {
				int len = actList.length();
				for (int i = 0; i < len; i++) {
					JSONObject item = actList.optJSONObject(i);
					// Elements that are not JSON objects are skipped.
					if (item != null) {
						ProdDetail act = new ProdDetail();
						act.setName(item.optString("name"));
						act.setCode(item.optString("activitiesid"));
						// An activity equal to one already added, as judged by ProdDetail's
						// equals, is dropped.
						if (!this.actList.contains(act)) {
							this.actList.add(act);
						}
					}
				}
			}

		} catch (JSONException e) {
			Logger.timeTraceError(e);
		}

	}

	public String getMonthPointNum() {
		return this.monthPointNum;
	}

	public String getValidPointNum() {
		return this.validPointNum;
	}
	
	public List<ProdDetail> getActList() {
		return this.actList;
	}
}
