/*
 * Request model for attending an activity. The two-argument constructor fills in the customer ID
 * from the current user, a fixed operation code and the given coordinates. acttype is set
 * separately through setAcvtType.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;

public class M369AttendAcvt extends JsonModel {

	private static final long serialVersionUID = 1L;
	
	@JsonField
	public String opCode = "";
	
	@JsonField
	public String custId = "";
	
	@JsonField
	public String longitude = "";

	@JsonField
	public String latitude = "";
	
	@JsonField
	public String acttype = "";
	
	/**
	 * Leaves every field as an empty string.
	 */
	public M369AttendAcvt() {}
	
	public M369AttendAcvt(String longitude, String latitude) {
		this.custId = UserManager.getInstance(AppContext.getContext())
						.getCurrentUser().getCustomerId();
		this.opCode = "SalesPromotionActivities";
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	public void setAcvtType(String acvtType) {
		this.acttype = acvtType;
	}
}
