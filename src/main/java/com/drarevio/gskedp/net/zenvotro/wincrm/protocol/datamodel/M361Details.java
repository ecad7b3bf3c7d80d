/*
 * Detail record parsed from one JSON object: six string fields and the integer scan count, each
 * copied from the key of the same name.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel;

import java.io.Serializable;

import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

public class M361Details extends JsonModel implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonField
	public String detailid;
	
	@JsonField
	public String scantime;
	
	@JsonField
	public int scannum;
	
	@JsonField
	public String	state;

	@JsonField
	public String validity;
	
	@JsonField
	public String	code;
	
	@JsonField
	public String	prizenum;
	
	/**
	 * Missing keys give empty strings, and scannum gives 0 through optInt, which also returns 0
	 * for a non-numeric value. Invalid JSON is logged and leaves the strings null and scannum 0.
	 */
	public M361Details(String json){
		try {
			JSONObject o = new JSONObject(json);
			
			this.detailid 		= o.optString("detailid");
			this.scantime 		= o.optString("scantime");
			this.scannum 		= o.optInt("scannum");
			this.state 			= o.optString("state");
			this.validity 		= o.optString("validity");
			this.code 			= o.optString("code");
			this.prizenum 		= o.optString("prizenum");
		} catch (Exception e) {
			Logger.timeTraceError(e);
		}
		
	}
}
