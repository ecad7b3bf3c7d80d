/*
 * Request model carrying the current user's business license and customer ID. Both are read from
 * UserManager at construction and replace the empty-string defaults.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel;

import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.winbase.json.JsonField;
import net.zenvotro.winbase.json.JsonModel;
import net.zenvotro.wincrm.WinCRMApp;

public class M361AttendFeedback extends JsonModel{

	private static final long serialVersionUID = 1L;
	
	@JsonField
	public String businessLicense = "";
	
	@JsonField
	public String custId = "";
	
	public M361AttendFeedback() {
		this.businessLicense = UserManager.getInstance(WinCRMApp.getAppContext())
						.getCurrentUser().getBusinessLicense();
		this.custId = UserManager.getInstance(WinCRMApp.getAppContext())
						.getCurrentUser().getCustomerId();
	}
	
}
