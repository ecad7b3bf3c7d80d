/*
 * Holds one dealer's id, name and phone, filled either through the setters or by parsing a JSON
 * object text in the second constructor.
 */
package net.zenvotro.component.protocol.datamodle;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Dealer implements Serializable{
	
	private String dealerId;
	private String dealerName;
	private String phone;
	
	public Dealer() {
		super();
	}

	/**
	 * Only keys present in the JSON are copied, so absent ones stay null; on a parse error the
	 * stack trace is printed and the fields read so far are kept.
	 */
	public Dealer(String jsonInfo) {
		try {
			JSONObject json = new JSONObject(jsonInfo);
			if (json.has("dealerid")) {
				this.setDealerId(json.getString("dealerid"));
			}
			if (json.has("dealername")) {
				this.setDealerName(json.getString("dealername"));
			}
			if (json.has("phone")) {
				this.setPhone(json.getString("phone"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getDealerId() {
		return dealerId;
	}

	public void setDealerId(String dealerId) {
		this.dealerId = dealerId;
	}

	public String getDealerName() {
		return dealerName;
	}

	public void setDealerName(String dealerName) {
		this.dealerName = dealerName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	
}
