/*
 * Parses a JSON response into two point totals and a list of ScanRecord entries. Each entry is
 * built from a "codelist" element's "code" and "state" values, with "state" stored in the record's
 * status field.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.scan.ScanRecord;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointCodeInfo {

	private String monthPointNum;// 本月积分
	private String validPointNum;// 有效积分

	private List<ScanRecord> codeList;

	/**
	 * Invalid JSON is logged and leaves all fields null. A missing "codelist" gives an empty list,
	 * and an element that is not a JSON object is skipped.
	 */
	public PointCodeInfo(String response) {

		try {
			JSONObject o = new JSONObject(response);

			this.monthPointNum = o.optString("monthpointnum");
			this.validPointNum = o.optString("validpointnum");

			JSONArray codeList = o.optJSONArray("codelist");
			this.codeList = new ArrayList<ScanRecord>();

			if (null != codeList) {
				int len = codeList.length();
				for (int i = 0; i < len; i++) {
					JSONObject item = codeList.optJSONObject(i);
					if (item != null) {
						ScanRecord code = new ScanRecord();
						code.code = item.optString("code");
						code.status = item.optString("state");
						// A record equal to one already added, as judged by ScanRecord's equals,
						// is dropped.
						if (!this.codeList.contains(code)) {
							this.codeList.add(code);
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
}
