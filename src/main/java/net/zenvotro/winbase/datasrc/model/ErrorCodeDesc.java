/*
 * Carries one error code and its description plus barcode, callback and sign text. fromJson uses
 * opt getters, so missing keys give 0 or empty strings instead of exceptions.
 */
package net.zenvotro.winbase.datasrc.model;

import org.json.JSONObject;

public class ErrorCodeDesc {
	public int errorCode;
	public String errorDesc;
	public String barcode;
	public String callback;
	public String sign;
	
	public static ErrorCodeDesc fromJson(JSONObject json){

		ErrorCodeDesc desc = new ErrorCodeDesc();
		desc.errorCode = json.optInt("errorcode");
		desc.errorDesc = json.optString("errordesc");
		desc.barcode = json.optString("PROD_BARCODE");
		desc.callback = json.optString("callback");
		desc.sign = json.optString("sign");
		return desc;
	}
}
