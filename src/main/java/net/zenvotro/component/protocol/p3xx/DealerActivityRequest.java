/*
 * Posts protocol 359, with the fields of an M359DealerAcvt copied into the body by
 * JsonHelper.fillJson. On status 0 it builds a DealerPage from the reply content through
 * DealerPage.fromJson. setDealerActivity swaps the argument object before sending.
 */
package net.zenvotro.component.protocol.p3xx;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.DealerPage;
import net.zenvotro.component.protocol.datamodle.M359DealerAcvt;
import net.zenvotro.winbase.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DealerActivityRequest extends BaseProtocolRequest{

	/**
	 * filled uploading request
	 */
	public M359DealerAcvt dealerActivity;
	
	/**
	 * This stays null until a reply with status 0 arrives, so getResult returns null after a
	 * failed request. A later failure keeps the earlier page.
	 */
	private DealerPage result;
	
	public DealerActivityRequest() {
		super(359, false);
		
		this.dealerActivity = new M359DealerAcvt();
	}
	
	public void setDealerActivity(M359DealerAcvt m359DealerAcvt) {
		this.dealerActivity = m359DealerAcvt;
	}

	@Override
	protected void fillParams(JSONObject body) throws IllegalAccessException, JSONException {
		
		JsonHelper.fillJson(this.dealerActivity, body);

	}

	@Override
	protected void onResult(int status, String content, String note) {
		
		if (status == 0) {
			
			this.result = DealerPage.fromJson(content);
		}
	}

	/**
	 * return result
	 * @return
	 */
	public DealerPage getResult() {
		return this.result;
	}
}
